/*
 * Exception for the converters and assembler that carries an optional tag, detail text, file and
 * cause besides its message. Every public constructor funnels into the private one. Those taking a
 * Throwable use the cause's message, or its toString when that message is null. getFullText joins
 * the parts for display.
 */
package hal8999.util;

import java.io.File;

/**
 * 各ユーティリティ(変換・アセンブル)の例外
 * getMessage() は渡されたメッセージそのものを返す
 */
public class CmuException extends Exception {

	private static final long serialVersionUID = 1L;

	final String tag;
	final String detail;
	final File file;

	public CmuException(String message) {
		this(null, message, null, null, null);
	}

	public CmuException(String tag, String message) {
		this(tag, message, null, null, null);
	}

	public CmuException(String tag, String message, File file) {
		this(tag, message, null, file, null);
	}

	public CmuException(String tag, String message, String detail) {
		this(tag, message, detail, null, null);
	}

	public CmuException(String tag, String message, String detail, File file) {
		this(tag, message, detail, file, null);
	}

	public CmuException(String tag, Throwable cause) {
		this(tag, textOf(cause), null, null, cause);
	}

	public CmuException(String tag, Throwable cause, File file) {
		this(tag, textOf(cause), null, file, cause);
	}

	public CmuException(String tag, Throwable cause, String detail) {
		this(tag, textOf(cause), detail, null, cause);
	}

	public CmuException(Throwable cause, String detail, File file) {
		this(null, textOf(cause), detail, file, cause);
	}

	public CmuException(CmuException e, File file) {
		// Keeps e's tag, message, detail and cause but takes the given file in place of e's.
		this(e.tag, e.getMessage(), e.detail, file, e.getCause());
	}

	private CmuException(String tag, String message, String detail, File file,
			Throwable cause) {
		super(message);
		this.tag = tag;
		this.detail = detail;
		this.file = file;
		// initCause is called only for a real cause; Throwable allows it once, so skipping it
		// leaves the cause unset rather than fixed at null.
		if (cause != null)
			initCause(cause);
	}

	private static String textOf(Throwable cause) {
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	/** タグ・メッセージ・詳細・ファイルをまとめた表示用テキスト */
	String getFullText() {
		StringBuilder sb = new StringBuilder();
		// With tag ASM, message Syntax Error and a file, the text reads "ASM : Syntax Error", then
		// a line "File : " with the path.
		sb.append(tag == null ? getMessage() : tag + " : " + getMessage());
		if (detail != null)
			sb.append('\n').append(detail);
		if (file != null)
			sb.append("\nFile : ").append(file.getPath());
		return sb.toString();
	}
}

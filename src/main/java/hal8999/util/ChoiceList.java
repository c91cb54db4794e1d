/*
 * Holds a menu's parallel arrays of labels, values and enabled flags, plus a default and a current
 * selection, each kept as both an index and a value. The constructors build the values as item
 * numbers, as a series of levels starting at -1, or from given values with labels made from them.
 * All of them end in setDefaultValue, which also selects the default. select looks a value up
 * among enabled items, or among all items when allowsDisabled is set, and falls back to the
 * default when the value is not found.
 */
package hal8999.util;

/**
 * 設定メニューの選択肢(ラベル・値・既定値・現在の選択)
 * ラベルが null の項目は無効
 */
public class ChoiceList {

	public String[] names;
	public int[] value;
	public boolean[] enabled;
	/** 有効な項目の数 */
	public int enabledCount;
	/** 無効な項目を選択したままにできるか */
	public boolean allowsDisabled;
	public int defaultIndex = -1;
	public int defaultValue;
	public int selectedIndex = -1;
	public int selectedValue;

	public ChoiceList() {
		this(new String[0], null, 0);
	}

	public ChoiceList(String[] names) {
		this(names, 0);
	}

	/** 値は項目の番号 */
	public ChoiceList(String[] names, int defaultIndex) {
		this(names, null, defaultIndex);
	}

	/** 値は項目の番号 - 1 (クロックの倍率 -1..6)、既定値は defaultValue */
	public ChoiceList(String[] names, byte defaultValue) {
		// A byte default picks this overload over the int one; eight names give values -1 through
		// 6.
		this(names, levels(names.length), defaultValue);
	}

	/** values が null なら値は項目の番号 */
	public ChoiceList(String[] names, int[] values, int defaultValue) {
		this.names = names;
		this.value = new int[names.length];
		this.enabled = new boolean[names.length];
		for (int i = 0; i < names.length; i++) {
			value[i] = values == null ? i : values[i];
			// An item is enabled exactly when its label is non-null, and enabledCount counts those
			// items.
			if (enabled[i] = names[i] != null)
				enabledCount++;
		}
		setDefaultValue(defaultValue);
	}

	/** ラベルは prefix + 値 + suffix、既定値の符号は無効を表す */
	public ChoiceList(int[] values, String prefix, String suffix, int defaultValue) {
		this(labels(values, prefix, suffix), values, Math.abs(defaultValue));
		// The lookup ran with the absolute value, so -3 selects the item valued 3 while
		// defaultValue and selectedValue keep -3.
		this.defaultValue = selectedValue = defaultValue;
	}

	private static int[] levels(int n) {
		int[] v = new int[n];
		for (int i = 0; i < n; i++)
			v[i] = i - 1;
		return v;
	}

	private static String[] labels(int[] values, String prefix, String suffix) {
		String[] s = new String[values.length];
		for (int i = 0; i < values.length; i++)
			s[i] = prefix + values[i] + suffix;
		return s;
	}

	/**
	 * Returns the first matching index; a duplicate value later in the array is never found.
	 */
	private int indexOf(int v) {
		for (int i = 0; i < value.length; i++)
			if (value[i] == v && (enabled[i] || allowsDisabled))
				return i;
		return -1;
	}

	/** 既定値を設定し、それを選択する */
	public void setDefaultValue(int v) {
		defaultValue = selectedValue = v;
		defaultIndex = selectedIndex = indexOf(v);
	}

	/**
	 * 値 v の項目を選択する。無ければ既定値に戻す
	 * (どの項目にも当たらない既定値のフラグ集合では v をそのまま値とする)
	 */
	public int select(int v) {
		int i = indexOf(v);
		// With no default item, an unknown v is still kept as the value, with index -1; otherwise
		// the selection reverts to the default.
		if (i >= 0 || defaultIndex < 0) {
			selectedIndex = i;
			selectedValue = v;
		} else {
			selectedIndex = defaultIndex;
			selectedValue = defaultValue;
		}
		return selectedValue;
	}
}

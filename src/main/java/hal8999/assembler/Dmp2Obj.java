/*
 * Parses a text hex dump from a BufferedReader, places each data byte into an int array indexed by
 * 16-bit address, and verifies the dump's check sums, throwing CmuException on malformed input or
 * a failed sum. convert reads the lines in one pass. Address lines supply data and a horizontal
 * sum. 'sum' lines supply column totals for the address lines before them. An extra value at the
 * end of a line closing a 256-byte block supplies a block sum. The first address line fixes the
 * bytes per line, the sum width and the separators, and the first line whose sum matches exactly
 * one of four formulas fixes the sum type for all later lines; summary checks run after the last
 * line.
 */
package hal8999.assembler;

import hal8999.util.CmuException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * <pre>
 * This class reads a text dump made up of address lines (an address followed by
 * hex data bytes and a check sum), optional 'sum' lines with vertical sums,
 * and 'add'/'addr'/'adrs' header lines.
 * The data bytes are stored by address, and the line (horizontal) sums, the
 * vertical sums and the block sums are verified.
 * </pre>
 */
public final class Dmp2Obj {

  /**
   * Indexed by matchCheck+1: -1 gives unknown; 0 is the plain data byte sum, 1 adds both address
   * bytes, 2 adds only the low address byte, and 3 is the negation of case 1.
   */
  private final static String[] checkSumNames= 
   {"unknown", "I/O", "ASCII", "RAM", "-ASCII"};

  //-------------------------------------------
  // throw CmuException
  //-------------------------------------------
  private final static void fail(String msg) throws CmuException {
    // Inside convert this is caught by its CmuException handler, which rewraps the message with
    // the current line number and text.
    throw new CmuException("Dmp2Obj", msg);
  }
    
  /**
   * <pre>
   * Reads the dump lines from br and stores each data byte into storage
   * at its address; all other entries of storage are set to -1.
   * The check sum type is detected from the lines and every line is
   * checked against it; a sum that does not match fails. lineNo is
   * the number of lines read so far and is used in error messages.
   * </pre>
   */
  public final static String convert(int[]     storage,
				     BufferedReader br,
				     int       lineNo)
    throws CmuException {
    String    line="";
    // endFlag skips every line after *EOF; dashFlag records a '-' separator line seen since the
    // last address line.
    boolean   endFlag=false, dashFlag=false;
    int       startAddr=-1, addr=-1, bytesPerLine=-1;
    String    addrSeparator=null, tempStr, comment="";
    StringTokenizer st;
    // data holds at most 17 values per line; checks and errorCounts are indexed by sum type, i.e.
    // the checkSumNames index minus one.
    int[]   data=new int[17], checks=new int[4],
            errorCounts=new int[4];
    String  headerLine=null, dash=null;
    boolean vtagExists=false;
    int  vIndex=0;
    // vChecks[type][column] accumulate per-column totals since the last sum line, with column
    // bytesPerLine holding the line sums; type 3 subtracts instead of adding.
    int[][] vChecks=new int[4][17];
    int[]   vErrors=new int[4];
    boolean  btagExists=false;
    int  bTotal=0, bCheck=-1,
         bErrors=0;
    // matchCheck stays -1 until a line's sum matches exactly one of the four types; from then on
    // only that type is checked.
    int  matchCheck=-1;
    String  sumSeparator=null, checkStr="FF";
    // mask keeps the low sumLen hex digits of a sum; preference is decided once, by a sum line.
    int sumLen=2, mask=0xff,
	preference=-1;
    String subHeader=null, subCheck=null,
	   extraCheck=null;
    int  j=0;
    char ch=0;
    
    // Addresses the dump never writes keep -1, so they can be told apart from 0x00 bytes. An index
    // past the end of storage surfaces as an IndexOutOfBoundsException reported against the
    // current line.
    Arrays.fill(storage, -1);

    try {
      while( (line=br.readLine()) != null ) {
	lineNo++;
	/** no more processing after *EOF */
	if ( endFlag  ) continue;
	/** blank line is ignored. */
	if ( line.length() == 0 ) continue;
	/** a line beginning with '-' is a separator */
	else if ( line.startsWith("-") ) {
	  dashFlag=true; continue;
	}
	// Tokens split on single spaces; a one-character token such as a lone ':' is skipped rather
	// than read as a value.
	st = new StringTokenizer(line, " ");
	if ( st.hasMoreTokens() ) {
	  tempStr=st.nextToken();
	  /** '##' line is ignored.  */
	  if ( tempStr.startsWith("##") ) continue;
	  /** '//' line is ignored */
	  else if ( tempStr.startsWith("//") )  {
	    continue;
	  }
	  /** *EOF ends the processing */
	  else if ( tempStr.equals("*EOF") ) {
	    endFlag=true;
	    continue;
	  }
	  /** header line */
	  else if ( (tempStr=tempStr.toLowerCase())
		     .equals("add") ||
		    tempStr.equals("addr") ||
		    tempStr.equals("adrs") ) {
	    // Only the first header line is kept; its length sets the width of the dash rule, and
	    // later headers only replace the comment.
	    if ( headerLine == null ) {
	      headerLine=stripComment(line);
	      comment=extractComment(line);
	      if ( dash == null )
		dash=Log.repeat('-', headerLine.length())+"\n";
	    }
	    else comment=extractComment(line);
	    tempStr=headerLine;
	    extraCheck=comment;
	  }
	  /** vertical sum line */
	  else if ( tempStr.startsWith("sum") ) {
	    // A sum line depends on bytesPerLine and addrSeparator, which only an earlier address line
	    // sets.
	    if ( bytesPerLine == -1 ) fail("Illegal Format");
	    if ( subHeader == null ) {
	      subHeader=line.substring(0, 4+addrSeparator.length());
	      subCheck="### "+line.substring(4, 4+addrSeparator.length());
	    }
	    vtagExists=true;
	    
	    int checkLen=0;
	    comment="";
	    while( st.hasMoreTokens() ) {
	      tempStr=st.nextToken();
	      if ( tempStr.length() == 1 ) continue;
	      if ( tempStr.startsWith("##") ) break;
	      else if ( tempStr.startsWith("//") ) {
		comment=extractComment(line);
		break;
	      }
	      else if ( tempStr.startsWith(":") ||
		        tempStr.startsWith("-") )
		tempStr=tempStr.substring(1);
	      // Stops a row with too many values before it overruns data.
	      if ( checkLen == 17 )
		fail("Illegal Format");
	      data[checkLen++] = Integer.parseInt(tempStr, 16);
	    }
	    // After the decrement checkLen indexes the row's own sum; the row must hold bytesPerLine
	    // column totals plus that sum.
	    if ( --checkLen != bytesPerLine )
	      fail("Illegal Format");
	    if ( dash == null )
	      dash=Log.repeat('-',
                          4+addrSeparator.length()
                          +3*bytesPerLine
                          +sumSeparator.length()
                          +sumLen
                         )
                   +"\n";
	    if ( !dashFlag ) tempStr=dash;
	    tempStr=subHeader;
	    checks[0]=0;
	    checks[1]=0;
	    checks[2]=0;
	    checks[3]=0;
	    
	    // A sum row has no address part, so types 1 and 2 reduce to the plain sum and type 3 is
	    // its negation.
	    for(int i=0 ; i < checkLen ; i++) {
	      data[i] = (0xff & data[i]);
	      extraCheck=" "+ Log.toHex(data[i], 1);
	      checks[0]+=data[i];
	      checks[2]+=data[i];
	      checks[1]+=data[i];
	    }
	    checks[3]=-checks[1];
	    extraCheck=sumSeparator
                        +Log.toHexDigits(data[checkLen], sumLen);
	    extraCheck=comment;
	    comment="";
	    
	    box:
	    {
	      data[checkLen] &= mask;
	      
	      // Type detection as on address lines: when two or more types match, the choice waits for
	      // a later line.
	      if ( matchCheck == -1 ) {
		int matches=0;
		for(j=0 ; j < checks.length ; j++) {
		  checks[j] &= mask;
		  if ( checks[j] == data[checkLen] ) {
		    matchCheck=j;
		    matches++;
		  }
		}
		if ( matches > 1 ) matchCheck=-1;
	      }
	      else checks[matchCheck] &= mask;

	      // While the type is undetermined, each formula that disagrees gets an error, so at the
	      // end only formulas with no mismatch remain candidates.
	      if ( matchCheck == -1 ) {
		extraCheck=" ##";
		for(j=0 ; j < checks.length ; j++) {
		  extraCheck=" "+ Log.toHexDigits(checks[j], sumLen);
		  if ( checks[j] != data[checkLen] )
		    errorCounts[j]++;  
		}
		break box;
	      }
	      /**
	       * Decided once: 0 counts a mismatching sum line as an
	       * error, 1 does not.
	       */
	      if ( preference == -1 ) {
		// With two-digit sums a mismatching row always counts. With wider sums the row's last
		// entry may be the vertical total of the line sums rather than the sum across the row. So
		// preference becomes 1 when only the vertical total agrees, and 0 when only the row sum
		// agrees. If both or neither agree, the decision waits for the next sum row.
		if ( sumLen == 2 ) {
		  preference=0;
		}
		else {
		  if ( checks[matchCheck] == data[checkLen] &&
		       (vChecks[matchCheck][checkLen]&mask) != data[checkLen] ) {
		    preference=0;
		  }
		  else if ( checks[matchCheck] != data[checkLen] &&
			    (vChecks[matchCheck][checkLen]&mask) == data[checkLen] ) {	  
		    preference=1;
		  }
		}
	      } // end of preference
	      // While preference is still -1 a mismatch is not counted.
	      if ( preference != 1 &&
		   checks[matchCheck] != data[checkLen] ) {
		extraCheck=" ## "
                           +Log.toHexDigits(checks[matchCheck],sumLen);
		extraCheck=" : Sum";
		if ( preference == 0 ) ++errorCounts[matchCheck];
	      }
	    }
	    extraCheck="\n";

	    // Without a known type the columns cannot be compared, so vErrors[0] is incremented once
	    // for the whole block.
	    if ( matchCheck == -1 ) {
	      for(j=0 ; j < checks.length ; j++) {
		if ( j == 0 ) {
		  ++vErrors[0];
		  tempStr=subCheck;
		  for(int i=0 ; i < bytesPerLine ; i++) {
		    extraCheck=" "+ Log.toHex(vChecks[j][i], 1);
		  }
		  tempStr=sumSeparator
                          +Log.toHexDigits(vChecks[j][bytesPerLine], sumLen);
		  extraCheck="\n";
		}
	      }
	    }
	    else if ( matchCheck == 0 ) {
	      // Only the plain data sum type is checked column by column: each data column by its low
	      // byte, the sum column by mask. sumCount <= bytesPerLine means at least one of the
	      // bytesPerLine+1 columns differs; 16 columns plus the sum with one mismatch gives 16, an
	      // error.
	      int sumCount=0;
              for(int i=0 ; i < bytesPerLine ; i++) {
		if ( (vChecks[matchCheck][i]&0xff) == data[i] )
		  sumCount++;
	      }
	      if ( (vChecks[matchCheck][bytesPerLine]&mask) ==
		   (data[bytesPerLine]&mask) )
		sumCount++;
	      if ( sumCount <= bytesPerLine ) {
		++vErrors[0];
		tempStr=subCheck;
		for(int i=0 ; i < bytesPerLine ; i++) {
		  if ( (vChecks[matchCheck][i]&0xff) == data[i] )
		    extraCheck="   ";
		  else extraCheck=
		    " "+ Log.toHex(vChecks[matchCheck][i], 1);
		}
		tempStr=sumSeparator;
		if ( (vChecks[matchCheck][bytesPerLine]&mask) ==
		     (data[bytesPerLine]&mask) )
		  Log.repeat(' ',sumLen);
		else
		  Log.toHexDigits(vChecks[matchCheck][bytesPerLine],sumLen);
		extraCheck="\n";
	      }
	    }
	    // Each sum row closes a block, so column totals restart for the next group of address
	    // lines.
	    vIndex=0;
	    Arrays.fill(vChecks[0], 0);
	    Arrays.fill(vChecks[1], 0);
	    Arrays.fill(vChecks[2], 0);
	    Arrays.fill(vChecks[3], 0);
	  }// end of vertical sum process
	  /** address line is stored into the array */
	  else {
	    dashFlag=false;
	    if ( addr == -1 ) {
	      // The first address line fixes startAddr and the address separator, read from column 5:
	      // '1000 : ...' yields ' :'. Addresses are cut to 16 bits.
	      addr=Integer.parseInt(tempStr, 16);
	      addr = (addr & 0xffff);
	      startAddr=addr;
	      if ( (tempStr=line.substring(5,6))
                       .equals(":") ||
		   tempStr.equals("-") )
                addrSeparator=new StringBuffer(" ")
                         .append(tempStr)
                         .toString();
	      else addrSeparator="";
	    }
	    else
	      addr = Integer.parseInt(tempStr, 16) & 0xffff;
	    
	    tempStr=Log.toHex(addr, 2)
		    +(addrSeparator);
	    int pos=addr;
	    int checkLen=0; comment="";
	    // The first address line decides the layout that every later line is validated against.
	    if ( bytesPerLine == -1 ) {
	      String prev=null;
	      while( st.hasMoreTokens() ) {
		tempStr=st.nextToken();
		if ( tempStr.startsWith("##") ) break;
		else if ( tempStr.startsWith("//") ) {
		  comment=extractComment(line);
		  break;
		}
		else if ( tempStr.length() == 1 ) continue;
		prev=tempStr;
		if ( tempStr.startsWith(":") ||
		     tempStr.startsWith("-") )
		  tempStr=tempStr.substring(1);
		// Up to 17 values count as data plus sum. One more is accepted only as a block sum when
		// the line ends on a 256-byte boundary: 16 bytes from 0x10F0 end at 0x10FF, so
		// (0x10F0+16)&0xff is 0.
		if ( checkLen < 17 )
		  data[checkLen++] = Integer.parseInt(tempStr, 16);
		else {
		  if ( ((addr+checkLen-1)&0xff) == 0 ) {
		    btagExists=true;
		    bCheck=Integer.parseInt(tempStr, 16);
		  }
		  else fail("Illegal Format");
		}
		checkStr=tempStr;
	      }// end of while
              // bytesPerLine excludes the trailing sum. If a short line ends the block, its last
              // value is a block sum: from 0x10F8, ten values give 9, and 0x10F8+9 has low byte 1,
              // so the tenth value becomes bCheck and bytesPerLine drops to 8.
              bytesPerLine=--checkLen;
	      /** last byte check exists */
	      if ( ((addr+bytesPerLine)&0xff) == 1 ) {
		btagExists=true;
		bCheck=data[bytesPerLine];
		--bytesPerLine;
	      }
	      if ( bytesPerLine <= 0 ) {
		fail("Illegal Format");
	      }
	      // The sum width comes from the last value token: 2 digits give mask 0xff, 4 give 0xffff.
	      sumLen=checkStr.length();
	      mask=(1<<(sumLen<<2))-1;
	      // A separator attached to the sum, such as ':3F', gives ' :'. Otherwise the stripped
	      // line is scanned back from before the sum, skipping the block sum when present, and the
	      // gap after the last data byte becomes the separator. The space before a ':' or '-' is
	      // kept, and the default is one space.
	      if ( prev.startsWith(":") ||
		   prev.startsWith("-") ) {
		sumSeparator=new StringBuffer(" ")
			   .append(prev.substring(0,prev.length()-sumLen))
			   .toString();
	      }  
	      else {
		tempStr=stripComment(line);
		int from=tempStr.length()-(btagExists ?
                           (sumLen << 1)+1 : sumLen);
		for(int i=from-2 ; i >= 0 ; i--) {
		  if ( (ch=tempStr.charAt(i)) == ' ' )
		    continue;
		  sumSeparator=(ch == ':' || ch == '-') ?
		   tempStr.substring(i-1, from):
                   tempStr.substring(i+1, from);
		  break;
		}
		if ( sumSeparator == null ) sumSeparator=" ";
	      }
	    }// end of (bytesPerLine == -1)
	    else {
	      while( st.hasMoreTokens() ) {
		tempStr=st.nextToken();
		if ( tempStr.startsWith("##") ) break;
		else if ( tempStr.startsWith("//") ) {
		  comment=extractComment(line);
		  break;
		}
		else if ( tempStr.length() == 1 ) continue;
		if ( tempStr.startsWith(":") ||
		     tempStr.startsWith("-") )
		  tempStr=tempStr.substring(1);
		// Later lines must hold exactly bytesPerLine values plus the sum; one extra value is
		// allowed only as a block sum at a 256-byte boundary.
		if ( checkLen <= bytesPerLine )
                  data[checkLen++] = Integer.parseInt(tempStr, 16);
		else {
		  if ( ((addr+bytesPerLine)&0xff) == 0 ) {
		    btagExists=true;
		    bCheck=Integer.parseInt(tempStr, 16);
		  }
		  else fail("Illegal Format");
		}
	      }// end of while
	      if ( bytesPerLine != --checkLen )
		fail("Illegal Format");
	    }
	    
	    checks[0]=0;
	    // For address 0x12F0, type 1 starts from 0xF0+0x12 and type 2 from 0xF0; type 0 counts
	    // data only, and type 3 is set after the loop.
	    checks[1]=(addr&0xff) +  (addr >>> 8);
	    checks[2]=(addr&0xff);
	    checks[3]=-checks[1];
	    for(int i=0 ; i < bytesPerLine ; i++) {
	      data[i] = (0xff & data[i]);
	      extraCheck=" "+ Log.toHex(data[i], 1);
	      // Bytes are stored from addr upward, wrapping at 0x10000.
	      storage[(pos++) & 0xffff] = data[i];
	      checks[0]+=data[i];
	      checks[2]+=data[i];
	      checks[1]+=data[i];
	      vChecks[0][i]+=data[i];
	      vChecks[2][i]+=data[i];
	      vChecks[1][i]+=data[i];
	      vChecks[3][i]-=data[i];
	      ++vIndex;
	    }
	    checks[3]=-checks[1];
	    tempStr=sumSeparator
                     +Log.toHexDigits(data[bytesPerLine],sumLen);
	    
	    // The block total uses the plain data sum whatever type is detected.
	    bTotal+=checks[0];
	    if ( bCheck != -1 )
              tempStr=" "+Log.toHexDigits(bCheck, 2);
	    tempStr=comment; comment="";
	    
	    // Line sums feed column bytesPerLine, which the next sum row checks as its last entry.
	    vChecks[0][bytesPerLine]+=data[bytesPerLine];
	    vChecks[1][bytesPerLine]+=data[bytesPerLine];
	    vChecks[2][bytesPerLine]+=data[bytesPerLine];
	    vChecks[3][bytesPerLine]-=data[bytesPerLine];
	    // The line sum is cut to sumLen digits, and the candidate sums are masked the same way
	    // below.
	    data[bytesPerLine] &= mask;
	    
	    box:
	    {
	      // A line can match several formulas: at address 0x0000, types 0, 1 and 2 are equal, so
	      // the type stays undetermined.
	      if ( matchCheck == -1 ) {
		int matches=0;
		for(j=0 ; j < checks.length ; j++) {
		  checks[j] &= mask;
		  if ( checks[j] == data[bytesPerLine] ) {
		    matchCheck=j;
		    matches++;
		  }
		}
		if ( matches > 1 ) matchCheck=-1;
	      }
	      else checks[matchCheck] &= mask;

	      if ( matchCheck == -1 ) {
		extraCheck=" ##";
		for(j=0 ; j < checks.length ; j++) {
		  extraCheck=" "+ Log.toHexDigits(checks[j], sumLen);
		  if ( checks[j] != data[bytesPerLine] )
		    errorCounts[j]++;  
		}
		break box;
	      }
	      else if ( checks[matchCheck] != data[bytesPerLine] ) {
		extraCheck=" ## "
                           +Log.toHexDigits(checks[matchCheck], sumLen);
		extraCheck=" : "
                           +Log.toHex(addr, 2);
		// Once the type is fixed, each mismatching line adds one error for that type.
		++errorCounts[matchCheck];
	      }
	      /** block sum is checked at the end of each 256 byte block */
	      if ( btagExists && (((addr+bytesPerLine)&0xff) == 0) ) {
		// Reached only with a known type, since the undetermined path leaves the block early. The
		// low sumLen digits of bTotal are compared with bCheck, and both reset after the boundary.
		int bSum;
		if ( (bSum=bTotal&mask) != bCheck ) {
		  extraCheck=" ## "
                             +Log.toHexDigits(bSum, 2);
		  extraCheck=" : "
                             +Log.toHex(addr&0xff00, 2)
			     +"-"
			     +Log.toHex((addr+bytesPerLine), 2);
		  ++bErrors;
		}
		bCheck=-1; bTotal=0;
	      }
	    }
	    extraCheck="\n";
	  }// end of address line
	}// end of if st has more
      }// end of while
      
      /** data after the last sum line has no vertical sum */
      if ( vtagExists && vIndex > 0 && matchCheck != -1 ) {
	// Address lines after the last sum row leave a block without its closing row. This counts as
	// both a horizontal and a vertical error for the detected type, so the H SUM check below
	// fails.
	++errorCounts[matchCheck];
	++vErrors[matchCheck];
	tempStr=dash;
	tempStr=subHeader;
	for(int i=0 ; i < bytesPerLine ; i++) {
	  tempStr=" 00";
	}
	tempStr=sumSeparator;
	Log.repeat('0', sumLen);
	tempStr=" ## Missing";
	extraCheck="\n"+subCheck;
	for(int i=0 ; i < bytesPerLine ; i++) {
	  extraCheck=" "+ Log.toHex(vChecks[matchCheck][i], 1);
	}
	tempStr=sumSeparator;
	Log.toHexDigits(vChecks[matchCheck][bytesPerLine],sumLen);
	extraCheck="\n";
	tempStr=dash;
      }

      tempStr="##\t========================";
      tempStr="##\tADDRESS   : "+
        Log.toHex(startAddr, 2)+"-"+ 
        Log.toHex(addr+bytesPerLine-1 , 2); 

      tempStr="\n##\tCHECK SUM : " +
      checkSumNames[matchCheck+1]; 

      tempStr="\n##\t    H SUM : " ; 
      // If the type was never fixed, the dump passes when at least one formula matched every line.
      if ( matchCheck == -1) {
        int sumCount=0;
        for(int i=0 ; i < checks.length ; i++)
          if ( errorCounts[i] == 0 ) sumCount++;
        if ( sumCount > 0 ) tempStr="OK\n";
        else fail("H SUM : ERROR");
      }
      else {
        if ( errorCounts[matchCheck] == 0 ) 
          tempStr="OK\n";
        else fail("H SUM : ERROR("
                    +errorCounts[matchCheck]+")");
      }
      // The vertical result is judged only for the plain data sum type, the only one compared
      // column by column.
      if ( vtagExists && matchCheck == 0 ) {
        tempStr="##\t    V SUM : " ;
        if ( vErrors[matchCheck] == 0 ) {
          tempStr="OK\n";
        }
        else fail("V SUM : ERROR");
      }
      
      if ( btagExists ) {
        tempStr="##\t    B SUM : " ;
        if ( bErrors == 0 ) {
          tempStr="OK\n";
        }
        else fail("B SUM : ERROR("
                         +bErrors+")");
      }
    }
    catch(IOException io) {
      // Read and parse failures are rethrown with the number and text of the line being read.
      tempStr = "Line(" + (lineNo)
	+ ") : " + line;
      throw new CmuException("Dmp2Obj", io, tempStr);
    }
    catch(NumberFormatException | IndexOutOfBoundsException nf) {
      tempStr = "Line(" + (lineNo)
	+ ") : " + line;
      throw new CmuException("Dmp2Obj", nf, tempStr);
    }
    catch(CmuException c) {
      tempStr = "Error : " + c.getMessage();
      // fail calls from the loop and from the summary checks are wrapped here; summary failures
      // report the count of lines read.
      throw new CmuException("Dmp2Obj",
			     "Converter Error",
			     tempStr+"\nLine" + "("
			     + (lineNo) + ") : "
			     + (line == null ? "" : line));	// none: a sum checked at the end
    }
    
    tempStr="##\t========================";
    // Success returns an empty string; the result lives only in storage.
    return("");
  }// end of convert()
  
  private final static String extractComment(String line) {
    int idx;
    // Returns the '//' comment with a leading space, cut before a following ' ##' tag: 'A // x ##
    // y' gives ' // x'.
    if ( (idx=line.indexOf("//")) == -1 )  return "";
    int csum=line.indexOf(" ##", idx);
    return " "+((csum == -1) ? line.substring(idx)
		: line.substring(idx, csum));
  }
  
  private final static String stripComment(String line) {
    int idx;
    // Text before any '//', trimmed at both ends.
    if ( (idx=line.indexOf("//")) == -1 )  return line.trim();
    return  line.substring(0, idx).trim();
  }
  
}// end of class Dmp2Obj

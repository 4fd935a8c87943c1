/*
 * Decodes UPC-E barcodes on top of UPCEANReader. decodeMiddle reads the six data digits, records
 * which of them used the G pattern, and recovers the number system and check digit from that
 * parity mask. decodeEnd locates the closing guard. checkChecksum expands the eight-digit result
 * to UPC-A with expandUpcE and applies the standard UPC/EAN check.
 */
package barcode;

import common.BitArray;
import zxing.BarcodeFormat;
import zxing.FormatException;
import zxing.NotFoundException;

public final class UpcEReader extends  UPCEANReader {

    // Parity patterns, indexed by number system digit and check digit
    public static final int[][] parityPatterns = {
            { 56, 52, 50, 49, 44, 38, 35, 42, 41, 37 },
            { 7, 11, 13, 14, 19, 25, 28, 21, 22, 26 }
    };

    public static final int[] guardPattern = new int[]{ 1, 1, 1, 1, 1, 1 };
    /**
     * Scratch widths shared across calls, reset to zero at the start of each decodeMiddle call.
     */
    public final int[] counters = new int[4];

    @Override
    public final BarcodeFormat getBarcodeFormat()
    {
        return BarcodeFormat.UPC_E;
    }

    @Override
    public final int  decodeMiddle( BitArray  row,  int[]  startRange,  StringBuilder  result)  throws  NotFoundException
    {
        int[]  counters = this.counters;
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        int  end = row.size;
        int  rowOffset = startRange[1];
        int  lgPatternFound = 0;
        for  (int x = 0; x < 6 && rowOffset < end; x++) {
            // A result of 10 or more marks a G-pattern match, so the digit itself is bestMatch %
            // 10, and the test below records the parity.
            int  bestMatch = UPCEANReader.decodeDigit(row, counters, rowOffset, UPCEANReader.L_AND_G_PATTERNS);
            result.append((char)( '0' + bestMatch % 10));
            for (int counter : counters) {
                rowOffset += counter;
            }
            if  (bestMatch >= 10) {
                // The first digit sets bit 5 and the sixth digit sets bit 0. For example, G
                // patterns at positions 0 and 5 give 32 | 1 = 33.
                lgPatternFound |= 1 << (5 - x);
            }
        }
        // The row of the matching entry becomes the leading number-system digit and its column the
        // trailing check digit, giving the eight characters that checkChecksum expects. A mask
        // that matches nothing throws NotFoundException.
        for  (int numCheckDigit = 0; numCheckDigit <= 1; numCheckDigit++) {
            for (int d = 0; d < 10; d++) {
                if (lgPatternFound == parityPatterns[numCheckDigit][d]) {
                    result.insert(0, (char)( '0' + numCheckDigit));
                    result.append((char)('0' + d));
                    return rowOffset;
                }
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    public final int[]  decodeEnd( BitArray  row, int  endStart)  throws  NotFoundException
    {
        // The end guard is six elements of width 1 each, searched for starting at endStart.
        return  UPCEANReader.findGuardPattern(row, endStart, true, guardPattern, new int[6]);
    }

    @Override
    public final boolean checkChecksum(String s) throws FormatException{
        return UPCEANReader.checkStandardUPCEANChecksum(expandUpcE(s));
    }

    // Expands a UPC-E code to its UPC-A form
    public static String expandUpcE(String  upce) {
        char[]  result = new char[6];
        upce.getChars(1, 7, result, 0);
        StringBuilder  resultString = new StringBuilder(12);
        resultString.append(upce.charAt(0));
        char  lastChar = result[5];
        switch (lastChar) {
            case '0':
            case '1':
            case '2':
                resultString.append(result, 0, 2);
                resultString.append(lastChar);
                resultString.append("0000");
                resultString.append(result, 2, 3);
                break;
            case '3':
                resultString.append(result, 0, 3);
                resultString.append("00000");
                resultString.append(result, 3, 2);
                break;
            case '4':
                resultString.append(result, 0, 4);
                resultString.append("00000");
                resultString.append(result[4]);
                break;
            default:
                resultString.append(result, 0, 5);
                resultString.append("0000");
                resultString.append(lastChar);
                break;
        }
        if (upce.length() >= 8) {
            resultString.append(upce.charAt(7));
        }
        return resultString.toString();
    }
}

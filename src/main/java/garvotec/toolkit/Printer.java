/*
 * Debug helpers print to standard output: byte arrays as a hex row over a character row, as a
 * labelled hex string, or as a sixteen-column dump with row offsets, plus a starred banner around
 * a line of text.
 */
package garvotec.toolkit;

import java.io.IOException;
import java.io.PrintStream;

public class Printer {

	/**
	 * Both rows use three columns per byte, so each character lines up under its hex value.
	 */
	public static void showInfo(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			System.out.printf("%02x ", b[i]);
		}
		System.out.printf("\n");
		for (int i = 0; i < b.length; i++) {
			System.out.printf(" %c ", (char)b[i]);
		}
		System.out.printf("\n");		
	}
	
	public static void heavyPrint(String str) {
		System.out.println();
		System.out.println("************************************");
		System.out.println(str);
		System.out.println("************************************");
	}
	
	/**
	 * Writes the label, then every byte's hex form joined with no separator.
	 */
	public static void print(String s, byte[] b) {
		System.out.print(s + " : ");
		String ret = "";
		for (byte b0 : b) {
			ret += Converter.unsignedHexString(b0);
		}
		System.out.println(ret);
		
	}
	
	public static void printHexDump(byte[] data) throws IOException {
        printHexDump(data, System.out);
    }
	
	public static void printHexDump(byte[] data, PrintStream out) throws IOException {
        int i, j;
        int length = data.length;
        // This is the index of the last row: 20 bytes give 19 / 16 = 1, so rows 0 and 1, and the
        // last row holds 19 % 16 + 1 = 4 bytes. An empty array gives 0 by truncating division, so
        // one offset row prints with no bytes.
        int maxrows = (length - 1) / 16;

        out.print("     ");
        for (j = 0; j < 16; j++) {
            out.print(" ");
            out.print(Converter.unsignedHexString((byte) j));
        }
        out.println();
        out.print("     ");
        for (j = 0; j < 16; j++)
            out.print("---");
        out.println();

        for (i = 0; i < maxrows + 1; i++) {
            // The row offset i * 16 prints as its high byte then its low byte, and each cast keeps
            // only eight bits.
            out.print(Converter.unsignedHexString((byte) (i * 16 / 0x100)));
            out.print(Converter.unsignedHexString((byte) (i * 16)));
            out.print("|");

            for (j = 0; j < ((i == maxrows) ? (((length - 1) % 16) + 1) : 16); j++) {
                out.print(" ");
                out.print(Converter.unsignedHexString(data[i * 16 + j]));
            }
            out.println();
        }
        out.println();
    }	
}

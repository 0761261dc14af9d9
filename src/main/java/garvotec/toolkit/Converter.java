package garvotec.toolkit;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public class Converter {

	public void loadIntoArray(byte[] a, byte[] b, int offset, int storeLength){
		for(int i=0;i<storeLength;i++){
			b[i+offset] = a[i];
		}
	}
	
	public static byte[] IntToBytes(int num) {
		return ByteBuffer.allocate(4).putInt(num).array();
	}
	public static int BytesToInt(byte[] arr) {
		return ByteBuffer.wrap(arr).getInt();
	}
	public static byte[] StrToBytes(String s) {
		return Arrays.copyOf(s.getBytes(), 32);
	}

	public static String BytesToHexString(byte[] data) {
		return DatatypeConverter.printHexBinary(data);
	}
	public static byte[] HexStringToBytes(String hexString) {
		return DatatypeConverter.parseHexBinary(hexString);
	}
	public static String BytesToHexString32(byte[] data) {
		if (data.length == 32)
			return BytesToHexString(data);
		if (data.length < 32)
			return BytesToHexString(extendTo32(data));
		return null;
	}

	public static byte[] extendTo32(byte[] input) {
		if (input.length == 32)
			return input;
		if (input.length < 32)
			return Arrays.copyOfRange(input, 0, 32);
		return null;
	}

	public static String IntToString(int num) {
		return DatatypeConverter.printInt(num);
	}
	public static int StringToInt(String str) {
		return DatatypeConverter.parseInt(str);
	}
	public static String BytesToLiteral(byte[] data) {
		String res = null;
		try {
			res = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String unsignedHexString(byte b) {
		int i = b & 0xFF;
		return (i < 0x10 ? "0" : "") + Integer.toString(i, 16);
	}
}

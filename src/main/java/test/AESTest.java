/*
 * Round-trips a sample JSON string through AESCrypt.HFEncrypt and HFDecrypt and prints the plain
 * and decrypted text for comparison.
 */
package test;

import util.AESCrypt;

public class AESTest {

	public static void main(String[] args) {
		String str = "{\"CID\":10001,\"DevMac\":\"ACCF23FF5678\"}";
		
		try {
			System.out.println("Plain String:" + str);
			// getBytes and new String both use the platform default charset, so the two match
			// within one run.
			byte[] bEncrypted = AESCrypt.HFEncrypt(str.getBytes());
			
			byte[] bDecrypted = AESCrypt.HFDecrypt(bEncrypted);
			System.out.println("Decrypted String:" + new String(bDecrypted));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}

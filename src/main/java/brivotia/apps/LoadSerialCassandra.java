/*
 * Reads a POMDPFlatMTJ back from a Java-serialized file, such as the one SerialCassandra writes,
 * and prints its toString form.
 */
package brivotia.apps;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

import brivotia.common.POMDPFlatMTJ;

public class LoadSerialCassandra {
	
	public static void help(){
		System.out.println("usage: java brivotia.apps.LoadSerialCassandra jpomdp_file");
		System.exit(1);
	}
	public static void main(String [] args) throws Exception{
		// help exits the program, so main never goes on without exactly one argument.
		if (args.length != 1){
			help();
		}
		
		System.out.println("About to start reading in " + args[0]);
		ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(args[0]));
		Object obj = objectIn.readObject();
		objectIn.close();
		// The cast throws ClassCastException if the file holds some other object type.
		POMDPFlatMTJ pomdp = (POMDPFlatMTJ)obj;
		
		System.out.println(args[0] + " read in successfully");
		
		System.out.println(pomdp.toString());
		
		System.out.println("the end");
		
		
	}
}

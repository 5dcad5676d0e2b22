/*
 * Parses a POMDP text file into a POMDPFlatMTJ and writes it with Java serialization, so
 * LoadSerialCassandra can later reload it without parsing.
 */
package brivotia.apps;

import java.io.FileOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import brivotia.common.POMDPFlatMTJ;

public class SerialCassandra {
	public static void help(){
		System.out.println("usage: java brivotia.apps.SerialCassandra pomdp_file");
		System.exit(1);
	}
	public static void main(String [] args) throws Exception{
		if (args.length != 1){
			help();
		}
		
		System.out.println("Parsing " + args[0] + " about to start ...\n");

		POMDPFlatMTJ pomdp = new POMDPFlatMTJ(args[0], 0);
		
		System.out.println(args[0] + " parsed successfully ...\n");
		
		// The output sits beside the input with a suffix added; for example, data/x.POMDP becomes
		// data/x.POMDP.jPOMDP.
		String newFile = args[0] + ".jPOMDP";
		
		System.out.println("Serialization to " + newFile + " is about to start ...\n");
		ObjectOutput out = new ObjectOutputStream(new FileOutputStream(newFile ));
		out.writeObject(pomdp);
		// Closing flushes the buffered object data to the file.
		out.close();
		
		System.out.println("serialization to " + newFile + " successful ...");
		
	}
}

/*
 * Sends each log message to standard output when Conf.LogLevel is 0, and otherwise to Logger.txt,
 * which is opened on the first file write.
 */
package ikernel;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Logger {
       
	 private IKernelApp iKernelApp;
	 private static Configuration Conf;
	 static  BufferedWriter file;
	 // Indica se o arquivo de log ainda precisa ser criado
	 static  boolean check = true;
     
	public static void Log(String S){                
		if(Conf.LogLevel == 0)	
			print(S);
		else
			file(S);					
	}
	 
	private static void print(String S){
		System.out.println(S);
	}
	
	private static void file(String S){
		try{
			 if(check){
				    // FileWriter without append mode empties any existing Logger.txt once per run.
				    file = new BufferedWriter(new FileWriter("Logger.txt"));
					 file.write("Arquivo que apresenta as strings explicativas no decorrer da execucao do SIMPO");
					 file.newLine();
					 check = false;
				}
		      // Each message is preceded by a line break, so the file does not end with one.
		      file.newLine();
		      file.write(S);
		      file.flush();
		      
		}catch(Exception e) {
			}
	}	 
}

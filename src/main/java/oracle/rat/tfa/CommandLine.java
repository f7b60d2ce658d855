package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.SocketManager;

public class CommandLine{

	private boolean debug = false;
	private String tfaHome;

	private static String getHostName(){
		Host h = new Host();
		if(h != null){
			return h.getHostname();
		}
		return null;
	}

	/**
	 * Autoflush println sends the line immediately. On IOException the error is printed and the
	 * caller still goes on to read the reply.
	 */
	private static void sendMessage(SSLSocket socket, String msg){
		try {		
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.println(msg);
		} catch (IOException e) {
			Output.print("CommandLine : IOException in writing message to socket");
			e.printStackTrace();
		}
	}

	private static void sendNonRootMessage(Socket socket, String msg, String reqUser){
		// The home directory is two levels above the code source location; for example, a jar at
		// /opt/tfa/jlib/x.jar gives /opt/tfa.
		String tfaHome = new File(CommandLine.class.getProtectionDomain().getCodeSource().getLocation().getPath())
			.getParentFile().getParentFile().getAbsolutePath();
		BufferedReader br = null;
		try{
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// For user user1 this is <home>/.user1/user1_mykey.rsa.pub.
			String path = tfaHome +File.separator+"."+reqUser+File.separator+reqUser+"_mykey.rsa.pub";
			File keyFile = new File(path);
			if(!keyFile.exists()){
				Output.print("CommandLine : IOException in writing message to socket "+path);
				// A missing key file ends the JVM with status 0 before anything is written to the
				// socket.
				System.exit(0);
			}
			FileInputStream fstream = new FileInputStream(keyFile);
			br = new BufferedReader(new InputStreamReader(fstream));
			// Wire order is: the reqUser header line, each key line encrypted with EncryptionUtil,
			// the finished_keyfile marker, and finally the command.
			out.println("------reqUser="+reqUser+"------");			
			String strLine = null;
			while((strLine = br.readLine()) != null){
				out.println(EncryptionUtil.encrypt(strLine, path));
			}
			br.close();			
			out.println("------finished_keyfile------");
			out.println(msg);			
		}catch(Exception e){
			Output.print("CommandLine : Exception in writing message to socket ");
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * Returns the last line read from the daemon: the terminating status line, null if the stream
	 * ends first, or "FAIL" when no connection was made. A null debugPort leaves port at -1, so no
	 * socket is opened and the result is "FAIL".
	 */
	private static String processCommand(String command, String tfaHome, String debugPort, String reqUser){
		String hostName = getHostName();
		String result = "FAIL";
		
		SSLSocket sslSocket = null;
		Socket socket = null;
		try {
			try{
				Output.printTrace("Inside processCommand : "+Global.getSocketPort(),3);
				Output.printTrace("CommandString : "+command,3);
				int port = -1;
				if(debugPort != null){
					port = Integer.parseInt(debugPort);
				}
				if(port != -1){
					if(reqUser.equals("root")){
						String trustStore = "";
						String trustStorePassword = "";
						String keyPassPhrase = "";
						String sslPropFile = tfaHome+File.separator+"internal"+File.separator+"ssl.properties";
						int sslKey = 0;
						if(new File(sslPropFile).exists()){
							FileInputStream fis = null;
							try{
								Properties prop = new Properties();
								fis = new FileInputStream(sslPropFile);
								prop.load(fis);
								// clientCert overrides the default client.jks path. The two
								// passwords are read without a null check, so missing keys land in
								// the generic catch below.
								if(prop.getProperty("clientCert") != null){
									trustStore = prop.getProperty("clientCert").trim();
								} else {
									trustStore = tfaHome+"/client.jks";
								}
								keyPassPhrase = EncryptionUtil.decrypt(prop.getProperty("clientKeyStorePass").trim());
								trustStorePassword = EncryptionUtil.decrypt(prop.getProperty("clientTrustStorePass").trim());
								if(prop.getProperty("sslKey") != null){
									sslKey = Integer.parseInt(prop.getProperty("sslKey").trim());
								}
								fis.close();
							} catch(FileNotFoundException e){
								e.printStackTrace();
							} catch(IOException e){
								e.printStackTrace();
							} catch(Exception e){
								e.printStackTrace();
							} finally {
								IOUtils.closeQuietly(fis);
							}
						}
						// When sslKey is absent or 0, any values read from the file are replaced
						// by public.jks and a fixed encrypted password that is decrypted here.
						if(sslKey == 0){
							trustStore = tfaHome+"/public.jks";
							trustStorePassword = "0B3B8A365E42E211D8F3EA1E398D8A50";
							keyPassPhrase = "0B3B8A365E42E211D8F3EA1E398D8A50";
							try{
								trustStorePassword = EncryptionUtil.decrypt(trustStorePassword);
								keyPassPhrase = EncryptionUtil.decrypt(keyPassPhrase);
							} catch(Exception e){
								e.printStackTrace();
							}
						}
						// These are JVM-wide system properties, so they also affect any default
						// SSL factory created later in this process.
						System.setProperty("javax.net.ssl.trustStore", trustStore);
						System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
						System.setProperty("javax.net.ssl.keyStorePassword",keyPassPhrase);						
						sslSocket = SocketManager.getSecureSocketConnection(hostName,port,trustStore,keyPassPhrase,trustStorePassword);
					} else{
						// Non-root users connect to the loopback address only, without TLS.
						socket = SocketManager.getSocketConnection("127.0.0.1",port);
					}
				}
			}catch(Exception e){
				Output.print("CommandLine : Exception in connecting to socket in "+hostName);
				e.printStackTrace();
			}
			if(reqUser.equals("root")){ 
				if (sslSocket == null){
					result = "FAIL";
				} else {
					sendMessage(sslSocket, command);
					BufferedReader input = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					// The loop stops on an exact "DONE", "FAIL" or "CheckOK", or on a line
					// starting with "SUCCESS" or "FAILED". That line becomes the result and is not
					// echoed; every other line is printed as it arrives.
					while ((result = input.readLine()) != null){
	                                        if (result.contentEquals("DONE") || result.startsWith("SUCCESS") || result.contentEquals("FAIL") || result.contentEquals("CheckOK") || result.startsWith("FAILED")) {
                                                 break;
                                       	 	} else {    
	                                               // println already appends "\n" to result
	                                               System.out.println(result);
                                       	 	}
					}
					input.close();
					sslSocket.close();
				}
			}else{
				if(socket == null){
					result = "FAIL";
				} else {
					sendNonRootMessage(socket, command, reqUser);
					BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					try {
                                                while ((result = input.readLine()) != null) {
                                                        if (result.contentEquals("DONE") || result.startsWith("SUCCESS") || result.contentEquals("FAIL") || result.contentEquals("CheckOK") || result.startsWith("FAILED")) {
                                                                break;
                                                        } else {
                                                                // println already appends "\n" to result
                                                                System.out.println(result);
                                                        }
                                                }
                                        } catch(Exception e) {
                                                e.printStackTrace();
                                        }
                                        input.close();
                                        socket.close();
				}
			}
		}catch(IOException e){
			Output.print("CommandLine : IOException in reading from socket input stream");
		} finally {
			// Closes whichever socket was opened, including on exception paths; null entries are
			// skipped.
			IOUtils.closeQuietly(sslSocket, socket);
		}
		return result;
	}

	private static String getUserGroupName(){
		// Takes the second field of id's output and strips it down to the name in parentheses; for
		// example, "gid=100(users)" gives "users".
		String cmd = "/usr/bin/id | awk '{print $2}' | awk -F\\( '{print $2}' | awk -F\\) '{print $1}'";
		String groupName = null;
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			// Keeps the last line of output, so groupName stays null when the command prints
			// nothing.
			while ((line = in.readLine()) != null) {
				groupName = line;
			}
		} catch (IOException e) {
			Output.print("CommandLine : Exception in getting Group Name in getGroupName");
		}
		return groupName; 
	}

	/**
	 * "-tfaHome" and "-port" each consume the next argument, and every other argument is appended
	 * with a trailing space. For example, "-port 5000 print status" gives port "5000" and command
	 * "print status ". Matching uses contains, so any argument containing those substrings is
	 * taken as the flag.
	 */
	public static void main(String[] args) {
		String result =  "";
		String commandString =  "";
		String tfaHome = "";
		String portVal = null;
		Output.printTrace("In Main of CommandLine : "+Arrays.asList(args),3);
		if(args.length == 0){
			commandString =  "checkTFAMain";
		} else {
			for(int i=0; i<args.length; i++){
				if(args[i].contains("-tfaHome")){
					tfaHome = args[i+1].trim();
					i = i+1;
				} else if(args[i].contains("-port")){
					portVal = args[i+1].trim();
					i = i+1;
				} else {
					commandString =  commandString+args[i]+" ";
				}
			}
			// Flags alone, or no arguments at all, default the command to "checkTFAMain".
			if(commandString.equals("")){
				commandString =  "checkTFAMain";
			}
		}

		String reqUser = System.getProperty("user.name");
		//The User is not required to run checkuseraccess
		if(!reqUser.equals("root") && !commandString.contains(":checkuseraccess:")) {
			String group = getUserGroupName();
			if(group == null){
				group = reqUser;
			}
			String hostName = getHostName();
			result = processCommand(hostName+":checktfaaccess:"+reqUser+":"+group, tfaHome, portVal, reqUser);
			// Only an exact "SUCCESS" passes. A "SUCCESS…" line with extra text ends the read loop
			// but fails this check, and the process exits with status 0.
			if(!"SUCCESS".equals(result)){
				System.out.println("User '"+reqUser+"' does not have permissions to run TFA. Please check with TFA Admin(root).");
				System.exit(0);
			}
		}
 		Output.printTrace("input to processCommand: "+commandString,3);
 		result = processCommand(commandString,tfaHome, portVal, reqUser);
		// Prints the final status line, which can be the literal "null" if the daemon closed the
		// stream without one.
		System.out.println(result);
	}
}

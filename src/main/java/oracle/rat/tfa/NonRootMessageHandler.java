/*
 * Serves one client connection on a worker thread. run first proves the client's user through a
 * public key sent line by line, unless the connection is already secure, and then treats each
 * further line as a command. Commands are matched by keyword, and replies mostly end with DONE,
 * SUCCESS or FAILED. Many commands fan out: the node named as sender in a request opens SSL
 * connections to the other stored TFAHost nodes, sends thisHost:command[:args] and relays their
 * lines until DONE. Those nodes see a foreign host field and answer only for themselves, so
 * forwarding goes exactly one hop.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.rat.tfa.xml.SimileJSON;

/**
 * One instance serves one accepted socket and is run once. The only fields are the socket and
 * whether it came over SSL, so all state for a conversation, such as the requesting user, lives in
 * locals of run.
 */
public class NonRootMessageHandler implements Runnable {
	/**
	 * The accepted connection. run reads command lines from it, writes reply lines to it and
	 * always closes it in its finally block. startziptransferusingtag also writes raw file bytes
	 * to its output stream.
	 */
	private Socket socket = null;
	// an SSL connection of root's client or of another node: the handshake has proved who it is
	private boolean secure = false;

	/**
	 * Leaves secure false, so run makes the client send an encrypted public key and pass the key
	 * match before any command line is read.
	 */
	public NonRootMessageHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * With secure true, run skips the key phase entirely and starts with reqUser set to root, so
	 * the root-only commands are accepted.
	 */
	public NonRootMessageHandler(Socket socket, boolean secure) {
		this.socket = socket;
		this.secure = secure;
	}

	/**
	 * Handles the whole conversation: the key phase unless secure, then one command per line until
	 * a branch breaks, the client closes, or an I/O error is thrown. The finally block closes the
	 * key writer and the socket and deletes the temporary key file in every case.
	 */
	public void run() {
		Thread.currentThread().setName("NonRootMessageHandler");
		boolean processed = false;

		// The run mode, this host's name and the node list are read once per connection, so a
		// change made during a long session is not seen by later commands on the same socket.
		String tfaRunMode = Properties.TFARunMode.toUpperCase();
		String thisHostName = new Host().getHostname().trim();
		List allHostsInTFA = TFAHost.getHostsInTFA();

		// set once the client's public key file has been received and verified
		boolean keyReceived = secure;
		// reqUser is the name that replies, traces and remote command runs use. Secure connections
		// are root from the start; other connections learn the name during the key phase.
		String reqUser = secure ? "root" : "";
		long threadId = Thread.currentThread().getId();
		// The received-key file name joins the thread id and the current milliseconds, as in
		// 41_<millis>.pub. Two connections handled at the same moment therefore write to different
		// files under internal/.root.
		String pub = threadId + "_" + System.currentTimeMillis() + ".pub";
		String pubfile = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator + pub;
		// Replaced by the requesting user's key path on the first key-phase line that is not a
		// marker. This initial value only matters if the finish marker arrives before any other
		// line.
		String mykey = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator + "mykey.rsa";
		File f = new File(pubfile);
		BufferedWriter bwp = null;

		try {
			// The writer is opened only for a connection that must send its key. The secure path
			// never creates the file; the delete in finally then just finds nothing.
			bwp = secure ? null : new BufferedWriter(new FileWriter(f.getAbsoluteFile()));
			InputStream inFromClient = socket.getInputStream();			
			PrintWriter outToClient = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader inFromClient1 =new BufferedReader(new InputStreamReader(inFromClient));

			String mess;
			// The loop ends when the client closes, when a branch breaks, or when key checking
			// fails. Until keyReceived turns true, every line belongs to the key phase and none is
			// treated as a command.
			while ((mess = inFromClient1.readLine()) != null) {
	             if (!keyReceived) {	            			            		 
            		 // The finish marker ends the key phase. The decoded key written so far must
            		 // match the public half of the current user's key file, which is mykey plus
            		 // .pub. On a mismatch the denial goes to standard output only and the
            		 // connection ends without a reply line.
            		 if(mess.contains("------finished_keyfile------")) {	            		 
						keyReceived = true;
						bwp.close();	            		
						UserAuthPubKey uap = new UserAuthPubKey();	            		
						if (! uap.sameKeyPairPub(mykey+".pub",pubfile)) {
							System.out.println("Access Denied. User is a not valid");
							break;
						}	            		
						try {	            			
							// The received copy is removed right after a successful match. The
							// finally block deletes the same file again, which covers the case
							// where this exec fails.
							Runtime.getRuntime().exec("rm -f  " + pubfile);            			 
						} catch (Exception e) {	            			
							e.printStackTrace();
						}
						continue;
            		 }
            			 // A line such as ------reqUser=bob------ splits on '=' and then on '-',
            			 // leaving bob. A name holding a path separator ends the connection,
            			 // because the name becomes part of a key file path below.
            			 if(mess.contains("------reqUser=")) {            			 
            				 String parts[];
			    			 parts = mess.split("=");
			    			 parts = parts[1].split("-");
			    			 reqUser = parts[0].trim();
			    			 if (reqUser.contains(File.separator)) {
			    				 break;
			    			 }
			    			 continue;
            			 }
            			 // Every other key-phase line arrives encrypted with the requesting user's
            			 // key. The key path is therefore rebuilt from reqUser before each
            			 // decrypt, and a line that fails to decrypt ends the connection.
            			 mykey = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator + reqUser + "_mykey.rsa";
	            		 try {	            			
	            			 mess=EncryptionUtil.decrypt(mess, mykey);
            			 } catch (Exception e) {	          			 
            				 e.printStackTrace();            			
            				 System.out.println("Access Denied. User is a not valid");
            				 break;
            		 }	            		 
	            	// The decrypted line is appended to the received key file that the finish
	            	// marker later compares.
	            	bwp.write(mess); 						 
	            	bwp.newLine(); 	            		 
	            	// A line holding ' root@' switches the user to root, so the finish check then
	            	// compares against root_mykey.rsa. Otherwise a line holding rsa names the user
	            	// in its last space-separated word: 'ssh-rsa KEY bob' makes reqUser bob and
	            	// the key bob_mykey.rsa.
	            	if(mess.contains(" root@")){	            		 
	            		 reqUser = "root";	            			
	            		 mykey = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator + "root_mykey.rsa";
	            	 } 
	            	 else if (mess.contains("rsa")){	            			
	            		 String parts[]; 	            			
	            		 parts =mess.trim().split(" "); 	            			
	            		 String keyUser = parts[parts.length-1].trim();	            			
	            		 if (keyUser.contains(File.separator)) {
	            			 break;
	            		 }
	            		 reqUser = keyUser;              		
	            		mykey = Properties.tfaHome + File.separator + "internal" + File.separator + ".root" + File.separator + keyUser + "_mykey.rsa";	            			
	            		 }	            		 
	            	 continue;
	             }	            	
            	// From here each line is one command. processed is reset so that a line no branch
            	// continues or breaks on falls through to the unknown-action reply at the bottom
            	// of the loop.
            	processed = false;
            	Output.printTrace("Non Root userName "+reqUser,3);            	
             	Output.printTrace("Non Root Received: Message " + mess + " at Server",3);            		
             	String host = null;
 				String name = null;
 				String args = null;
 				// A line host:name:args is split on ':'. With more than three parts, args becomes
 				// everything after name, so n1:printactions:-status:x gives host n1, name
 				// printactions and args -status:x. Commands that split args again rely on its
 				// inner colons surviving here.
 				String a[] = mess.split(":");
 				if (a.length>0) {
 					host = a[0];
 				}
 				if (a.length>1) {
 					name = a[1];
 				}
 				if (a.length>2) {
 					args = a[2];
 				}
 				if (a.length>3) {
 					int n = mess.indexOf(a[1]);
 					args = mess.substring(n + a[1].length()+1);
 				}
 				Output.printTrace("Host: " + host + " Name : " + name + " Args : " + args,3);
 					
 				
 				// Branches test substrings of the whole line, host and args included, so the first
 				// keyword that appears anywhere wins. A new keyword must not occur inside an
 				// earlier one; printinventory excludes printinventorymerge for this reason, and
 				// blocktfauser also catches unblocktfauser. This branch replies and breaks, which
 				// closes the connection.
 				if (mess.contains("checkTFAMain")) {
 					outToClient.println("CheckOK");
 					processed = true;
 					break;
 				}
 				
 				else if (mess.contains("getTFARunMode")) {
 					outToClient.println("TFA_RUN_MODE:" + tfaRunMode);
 					outToClient.println("DONE");
 					processed = true;
 					continue;
 				}

 				//receive Message from my subordinate asking his status
 				else if (mess.contains("checkTFAStatus")) {
 					// The reply is one line, CheckOK!host!pid!port!version!build, followed by
 					// !inventory-status unless args contain noinv. The port is this host's entry
 					// in the global port map. A missing pid file shows as the text null.
 					String pid = getPidOfTFAMain();
 					String host1 = new Host().getHostname().trim();
 					String port = Integer.toString(((Integer) Global.getPortMapping().get(host1)).intValue());
 					String buildId = Properties.getTFABuildID();
 					if ((args != null) && (args.trim().contains("noinv"))) {
 						outToClient.println("CheckOK" + "!" + host1 + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId);
 					} else {
 						String invRunStatus = getInventoryRunStatus();
 						outToClient.println("CheckOK" + "!" + host1 + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildId + "!" + invRunStatus);
 					}
 					// Only the node named as sender gathers the others. Each other node receives
 					// host:checkTFAStatus: with this node as host, answers for itself and breaks.
 					// That break ends the stream that checkTFAMainInAllNodes reads to the end.
 					if (host.equals(host1)) {
 						checkTFAMainInAllNodes(outToClient);
 					}
 					processed = true;
 					break;
 				}
 				
 				else if (mess.contains("Bye")) {				
 					outToClient.println("Bye");
 					processed = true;
 					break;
 				} 
 				else if (Thread.interrupted()) {
 					outToClient.println("Closing due to Interruption");
 					outToClient.println("Bye");
 					Output.printTrace("Received Message to shutdown through Interrupt", 2);
 					break;
 				} 
 				else if (mess.contains("checkversion")) {
 					// Replies with the version and DONE, then breaks, so this request closes the
 					// connection.
 					outToClient.println("TFA Version : " + Properties.tfaVersion);
 					outToClient.println("DONE");
 					processed = true;
 					break;
 				} 
				else if (mess.contains("addtfauser") || mess.contains("removetfauser") || mess.contains("blocktfauser")
						|| mess.contains("resettfausers") || mess.contains("updatetfalog") || mess.contains("runcommandinhost")
						|| mess.contains("transferusingtag")) {
					// These keywords reach runRootCommand only on a secure connection; a
					// key-proved user gets a refusal naming reqUser, followed by FAILED. The
					// substrings also match unblocktfauser, updatetfalogsize, updatetfalogcount
					// and both transfer steps that end in transferusingtag.
					processed = true;
					if (!secure) {
						outToClient.println("User '" + reqUser + "' does not have permissions to run this command.");
						outToClient.println("FAILED");
					} else if (runRootCommand(mess, host, args, outToClient)) {
						break;
					}
					continue;
				}
				else if (mess.contains("runinventory")) {
 					Output.printTrace("Inside runinventory in MessageHandler : " + args ,3);
 					// The request is only stored as an Action and answered SUCCESS at once. No
 					// inventory work happens on this thread.
 					Action act = new Action(name, host, "tfactl", args);
 					act.store();
 					outToClient.println("SUCCESS");
 					processed = true;
 					continue;
 				} 
				else if (mess.contains("runodscan")) {
 					// An on-demand scan is stored as an Action only when on-demand scanning is
 					// enabled and no real-time scan is running. Either refusal is one reason line
 					// followed by FAILED.
 					if (!(Global.isOdScanOn())) {
 						outToClient.println("On Demand Scan is disabled");
 						outToClient.println("FAILED");
 					} else if (Global.isRtScanRunning()) {
 						outToClient.println("Real Time scan is running");
 						outToClient.println("FAILED");
 					} else {
 						Action act = new Action(name, host, "tfactl", args);
 						act.store();
						outToClient.println("SUCCESS");
 					}
 					processed = true;
 					continue;
 				}
				else if (mess.contains("executecommandprint")) {
 					// args is rHost:tag[:extra], and the extra part is cut at its first ';'. For
 					// example, n2:tfactloratop:-d 5;x gives extra '-d 5'. The remote host must be
 					// in the node list read when the connection opened.
 					String cmdArgs[] = args.split(":");
 					String rHost = cmdArgs[0].trim();
 					String tag = cmdArgs[1].trim();
 					String add = "";
 					if(!(allHostsInTFA.contains(rHost))) {
 						outToClient.println("Remote Host '" +  rHost + "' is not part of TFA Node List.");
						outToClient.println("DONE");
 						processed = true;
 						continue;
 					}
 					if (cmdArgs.length>2) {
 						add = cmdArgs[2].trim().split(";")[0];
 					}
 					// The tag is resolved against the remote node's TFA home only to check that it
 					// is known. The remote node resolves it again on its own side and runs it as
 					// reqUser through runcommandinhost.
 					String cm = getCommandFromTag(rHost, tag);
 					if(cm != null) {
 						sendCommandToRemoteHostPrint(rHost,tag,outToClient,add, reqUser);
 					} else {
 						outToClient.println("ERROR: Invalid Tag : "+tag);
 					}
 					outToClient.println("DONE");
 					processed = true;
 					continue;
 				} 

 				else if (mess.contains("searchusingtnt")) {   
 					// The local tfactl path is built only to refresh the search configuration
 					// below.
 					StringBuilder path = new StringBuilder();
 					Properties.getInstance();
 					path.append(Properties.tfaHome);
 					path.append(File.separator);
 					path.append("bin");
 					path.append(File.separator);
 					path.append("tfactl");
 					String tfactlCmd = path.toString();
 					boolean createnew = true;
	 			  
 					// No search is possible before the first inventory XML exists; the reply is
 					// then two error lines and DONE.
 					File inventoryFile =    	new File(Properties.inventoryXMLFile);
 					if (!inventoryFile.exists()) {

 						outToClient.println("ERROR: Can not run analyze command now as first inventory is not yet finished." );
 						outToClient.println("Check status of inventory using tfactl print status command.");
 					} else 	{
 						// propfilets.bin holds the inventory file's last-modified time from the
 						// last configuration build. createtntprop runs only when the current time
 						// differs, so repeated searches on an unchanged inventory reuse the
 						// configuration.
 						Long lastmodified = Long.valueOf(inventoryFile.lastModified());
 						Output.printTrace("Checking if we need to create conf file, last mod " + lastmodified,3);
 						String configFilePath = Properties.tfaHome + File.separator + "ext" + File.separator + "tnt" +
 				        File.separator + "conf" + File.separator + "propfilets.bin";
 						File f1 = new File(configFilePath);
 						if (f1.exists()) {
 							FileInputStream fis =new FileInputStream(configFilePath);		   	    
 							BufferedReader br = new BufferedReader(new InputStreamReader(fis));
 							String str=br.readLine();	    
 							fis.close();
 							br.close();
 							Long lastruntime1 = Long.valueOf(str);
 							Output.printTrace("last run time " + lastruntime1,3);
 							if (lastmodified.equals(lastruntime1))
 								createnew = false;		   	          
 						}
 						if (createnew) {
 							// The new time is written before the command runs, so the next search
 							// compares against it whether or not createtntprop succeeds.
 							BufferedWriter out1 = new BufferedWriter(new FileWriter(configFilePath));		   	    	    
 							out1.write(lastmodified.longValue()+"");
 							out1.close();
 							String createTNTPropCmd = tfactlCmd + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
 							Output.printTrace("Trying to execute command : " + createTNTPropCmd,3);
 							try {
 								// The command line carries the time zone in double quotes, so it
 								// is run through /bin/sh -c. Its output only goes to the trace.
 								Process p1 = Runtime.getRuntime().exec(new String[] {"/bin/sh","-c",createTNTPropCmd});
 								BufferedReader reader1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
 								String line1 = null;
 								while ((line1 = reader1.readLine()) != null) {
 									Output.printTrace("TNT Configuration" + line1,3); 
 				                }
 								Output.printTrace("Successfully updated TNT Configuration in TFA ",3); 
 				            }  catch (Exception e) {
 				            	Output.print("MessageHandler : Exception in searchusingtnt");
 				            }
 							}
 						
 						StringBuilder path1 = new StringBuilder();
 						path1.append(Properties.tfaHome);
 						path1.append(File.separator);
 						path1.append("ext");
 						path1.append(File.separator);
 						path1.append("tnt");
 						path1.append(File.separator);
 						path1.append("bin");
 						path1.append(File.separator);
 						path1.append("tnt");
 						String tntCmd = path1.toString();	    
 						// args holds '~'-separated fields: 0 is the -p value, 1 is a word used
 						// only without a range, 2 is always added, 3 is the -t value, 4 is a start
 						// or duration, 5 is an end, 6 is '1' for -e and 7 is a host list.
 						// timeout~2h~alert~db1~~~1~n1 gives perl tnt -e -p timeout -t db1 alert
 						// 2h.
 						String v[] = args.split("~");
 						ArrayList cmd = new ArrayList();
 						cmd.add("perl");
 						cmd.add(tntCmd);	   	            
 						String hostSuc = v[7].trim();
 						if (v[6].trim().equals("1"))
 			    			cmd.add("-e");	    	    
 						if(!v[0].trim().equals("")) {
			    	    	cmd.add("-p");	    	            
 							cmd.add(v[0].trim());
 						}
 						if(!v[3].trim().equals("")) {
 							cmd.add("-t");	    	            
 							cmd.add(v[3].trim());
 						}
 						boolean range = false;
 						// When field 4 is set, a non-empty field 5 makes a range with -s and -l;
 						// otherwise field 4 goes with -d. Either way field 1 is left out.
 						if(!v[4].trim().equals("")) {
 							range = true;
 							if(!v[5].trim().equals("")) {
 								cmd.add("-s");	    	            
 								cmd.add(v[4].trim());
 								cmd.add("-l");	    	            
 								cmd.add(v[5].trim());
 							} else {
 								cmd.add("-d");	    	            
 								cmd.add(v[4].trim());
 							}
 						} 
 						cmd.add(v[2].trim());	            
 						if(!range) {
 							cmd.add(v[1].trim());
 	    	            }	
 						String curHostName = new Host().getHostname().trim();
 						// The search runs here when the host list is empty or contains this host's
 						// name as a substring. Its output lines go straight to the client.
 						if(hostSuc.equals("") || hostSuc.indexOf(curHostName) >= 0) {
 							String[] cmdString = (String[])cmd.toArray(new String[cmd.size()]);
 							try {
 								Process p1 = Runtime.getRuntime().exec(cmdString);
 								BufferedReader reader1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
 								String line1 = null;
 								while ((line1 = reader1.readLine()) != null) {  	            	   		
 									outToClient.println(line1);
 								}
 								reader1.close();
 							} catch (Exception e) {
 								Output.print("MessageHandler : Exception in searchusingtnt");
 							}
 						}
 						// Only the sender node fans out. doSearchInAllNodes sends the same args,
 						// and each receiving node applies the same host-list test to itself.
 						if(host.equals(curHostName)) {
 							doSearchInAllNodes(outToClient,args);
 						}
 					}
 					outToClient.println("DONE");
 					processed = true;
 					continue;
	            }
	            else if (mess.contains("startdiagcollection")) {
	            	String priNodeFull = null;
	            	// Unless args carry -uid, RepositoryManager names the first node among those
	            	// in args whose repository is full. That node is reported as 'full and closed
	            	// in node!<node>' with FAILED, and nothing is stored.
	            	if(!args.contains("-uid")) {
	            		priNodeFull = RepositoryManager.checkRepositoryIsOpenInNodes(args);
	            		if (priNodeFull != null) {
	            			Output.print("Repository is full and closed. So cannot execute action.");
	            			outToClient.println("Repository is full and closed in node!" + priNodeFull);
	            			outToClient.println("FAILED");
	            		}
	            	}
	            	if(priNodeFull == null) {
 					Action act = new Action(name, host, "tfactl", args);
 					// The stored action carries metadata as a list with one map,
 					// collectionType=manual.
 					List metadata = new ArrayList();
 					Map m = new HashMap();
 					m.put("collectionType","manual");
 					metadata.add(m);
 					act.setMetadata(metadata);
 					act.store();
 					outToClient.println("SUCCESS");
	            	}
 					processed = true;
 					continue;
	            }
	            else if (mess.contains("createSimileTimeline")) {
	            	// Only the constructor is called; whatever it does is finished before SUCCESS
	            	// is sent.
	            	new SimileJSON();
	            	outToClient.println("SUCCESS");
 					processed = true;
 					continue;
 				}
	            
	            else if (mess.contains("checkdbexistance")) {
	            	// This branch and the next reply and continue without setting processed.
	            	// continue skips the unknown-action test, so no FAIL line follows.
	            	if (checkDbExistance(args)) {		            		
	            		outToClient.println("DB EXISTS");
	            	} else {
	            		outToClient.println("DB DOES NOT EXIST");
	            	}
	            	outToClient.println("DONE");
	            	continue;
	            }
	            
	            else if (mess.contains("checkrepositoryisopen")) {
	            	if (RepositoryManager.getInstance().isRepositoryOpen())
	            		outToClient.println("Repository is open");
	            	else
	            		outToClient.println("Repository is full and closed");	            		
	            	 outToClient.println("DONE");
	            	 continue;
	            }
	            
	            else if (mess.contains("checktagexists")) {
	            	// args is tag[:secondaries]. On the node named as sender, only the
	            	// space-separated secondaries are asked and the local repository is not
	            	// checked. On any other node, the tag is a file of that name in the local
	            	// repository directory.
	            	String tagName = args.split(":")[0];
	            	if(thisHostName.equals(host)) {
	            		String secNodeList = args.split(":").length > 1 ? args.split(":")[1] : null;
	            		if(secNodeList != null) {
	            			checkTagExistsInNodes(outToClient, secNodeList, tagName);
	            		}
	            	} else {
	            		File tagZipFile = new File(RepositoryManager.getInstance().getDirectory() + File.separator + tagName);	            		
	            		if (tagZipFile.exists()) {
	            			Output.printTrace("Tag " + tagName + " already exists in host " + thisHostName,3);
		            		outToClient.println("Tag already exists in host " + thisHostName);
	            		}
	            	}
	            	outToClient.println("DONE");
	            	// the asking node reads to the end of the stream
	            	break;
	            } 
	            else if (mess.contains("checkdirectory")) {
	            	// Both directory-check steps pass the sender and args to TFADirectoryManager
	            	// and always answer SUCCESS.
	            	TFADirectoryManager.checkDirectory(host, args);	            		
	            	outToClient.println("SUCCESS");
 					processed = true;
 					continue;
	            } 
	            else if (mess.contains("donecheckingdirectory")) {
	            	TFADirectoryManager.doneChecking(host, args);	            		
	            	outToClient.println("SUCCESS");
 					processed = true;
 					continue;
	            } else if (mess.contains("printbuildversion")) {
	            	outToClient.println(getBuildVersion());
					outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            else if(mess.contains("checktfaaccess")) {
 					// args is host:user. The reply is SUCCESS or FAILED; checkuseraccess below
 					// runs the same test but answers ACCESS GRANTED only on success and then
 					// always DONE.
 					String uname[] = args.split(":");
 					String rhost = uname[0].trim();
 					String ruser = uname[1].trim();
 					boolean access = TFAAccessManager.checkUserAccess(rhost, ruser);
 					if(access) {	        					
 						outToClient.println("SUCCESS");
 					} else {
 						outToClient.println("FAILED");
 					}
	            	
 					processed = true;
					continue;
	            }
	            
	            else if(mess.contains("checkaccessonremote")) {
 					// args is localhost:remotehost:user, in that order. A missing field throws and
 					// ends the connection through the outer handler.
 					String uname[] = args.split(":");
 					String lhost = uname[0].trim();
 					String rhost = uname[1].trim();
 					String luser = uname[2].trim();
 					boolean access = TFAAccessManager.checkUserAccessOnRemote(lhost, rhost, luser);
 					if(access) {	        					
 						outToClient.println("SUCCESS");
 					} else {
 						outToClient.println("FAILED");
 					}
	            	
 					processed = true;
 					continue;
	            }
	            
	            else if (mess.contains("checkuseraccess")) {
 					// A denied user gets only DONE, so the reader treats a missing ACCESS GRANTED
 					// line as a refusal.
 					String uname[] = args.split(":");
 					String rhost = uname[0].trim();
 					String ruser = uname[1].trim();        					
 					boolean access = TFAAccessManager.checkUserAccess(rhost, ruser);
 					if(access) {
 						outToClient.println("ACCESS GRANTED");
 					}        	            		
 					outToClient.println("DONE");
 					processed = true;
 					continue;
	            }
	            
	            else if (mess.contains("listtfausers")) {
	            	TFAAccessManager.listTFAUsers(outToClient);
	      			outToClient.println("DONE");
	      			processed = true;
	      			continue;
	            }
	            else if (mess.contains("printExaDom0")) {
	            	Output.printTrace("Inside printExaDom0 for : " + args,3);
	            	// The literal NULL stands for no registered host, so it differs from a host
	            	// name in the reply.
	            	String exaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
	            	if(exaDom0 == null) {
	            		outToClient.println("NULL");
	            	} else {
	            		outToClient.println(exaDom0);
	            	}
	            	outToClient.println("DONE"); 
	            	processed = true;
	            	continue;
	            } 	            
	            else if (mess.contains("gethashkey")) {
	            	outToClient.println(GPNPProfileXMLReader.getInstance().getHashKey());
					outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            
	            /***
	             * Print Actions
	             */
	            else if (mess.contains("showactionmonitor")) {
	            	// Prints all local actions with no filter. Only printactions forwards to the
	            	// other nodes.
	            	Action.printAll(outToClient, null);
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            } else if (mess.contains("getLogDirectory")) {	            	
	            	// The path is sent with '!' appended, the same shape getInventoryLocation and
	            	// getRepositoryLocation reply with.
	            	StringBuilder s = new StringBuilder();
	            	Properties.getInstance();
					s.append(Properties.logDir.trim());
					s.append("!");
					outToClient.println(s.toString());
					outToClient.println("DONE");
					processed = true;
					continue;
	            } else if (mess.contains("getInventoryLocation")) {
	            	// args names the host whose inventory directory is wanted. For another node
	            	// the request is passed on with that host as args; that node finds its own
	            	// name and answers locally, so the chain stops there.
	            	String host1 = args.trim();
	            	if (thisHostName.equals(host1)) {
	            		StringBuilder s = new StringBuilder();
		            	Properties.getInstance();
						s.append(Properties.inventoryDir.trim());
						s.append("!");
						outToClient.println(s.toString());
	            	} else {
	            		dumpRemoteInventoryLocation(outToClient, host1);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            else if (mess.contains("printrepository")) {
	            	// Without args, the local repository is printed and, on the sender node, every
	            	// other node's too. With args, only the named node is asked through
	            	// dumpRepositoryInAllNodes, and nothing local is printed.
	            	String repLoc = "";
	            	if (args == null) {
	            		RepositoryManager repm = RepositoryManager.getInstance();
	            		repm.printRepository(outToClient);
	            	} else {	            		
	            		repLoc = args.trim();	            		
	            	}	            
	            	if (host.equals(new Host().getHostname().trim())) {
	            		dumpRepositoryInAllNodes(outToClient, repLoc);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            else if(mess.contains("printlocationofrepository")) {	            	
	            	// Replies with the bare directory. getRepositoryLocation below answers for a
	            	// named host and appends '!'.
	            	RepositoryManager repm = RepositoryManager.getInstance();
	            	String repDir = repm.getDirectory();
	            	Output.printTrace("printlocationofrepository" +repDir,1);
	            	outToClient.println(repDir);
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }else if (mess.contains("getRepositoryLocation")) {
	            	// Same one-hop scheme as getInventoryLocation: this node answers when it is
	            	// named, otherwise the named node is asked and its line is relayed.
	            	String host1 = args.trim();	 
	            	if(thisHostName.equals(host1)) {
	                	RepositoryManager repm = RepositoryManager.getInstance();
	                	String currentRepositoryPath = repm.getDirectory() + "!";
	            		outToClient.println(currentRepositoryPath);
	            	} else {
	            		dumpRemoteRepositoryLocation(outToClient, host1);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            } else if (mess.contains("getReplacedHostName")) {
	            	// The replacement for the given name is sent with '!' appended.
	            	outToClient.println(StringUtil.getReplacementFor(args.trim()) + "!");
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            else if (mess.contains("printmaxsizeofrepository")) {
	            	RepositoryManager repm = RepositoryManager.getInstance();
	            	outToClient.println(repm.getMaxSizeMegabytes());
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            else if (mess.contains("printactions")) {
	            	// args is passed to Action.printAll as a filter. The sender node forwards the
	            	// same args so every node applies the same filter.
	            	Action.printAll(outToClient, args);	       
	            	if(host.equals(new Host().getHostname().trim())) {
	            		dumpActionsInAllNodes(outToClient, args);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }	
	            else if (mess.contains("printOngoingCollections")) {
	            	// Local ongoing collections print first; the sender node then adds the
	            	// others'.
	            	Action.getOngoingCollections(outToClient);
	            	if(host.equals(new Host().getHostname().trim())) {
	            		dumpOngoingCollectionsInAllNodes(outToClient);
	            	}
	            	outToClient.println("DONE");
                    processed = true;
                    continue;
                }
	            /***
	             * Print Cookie
	             */
	            else if (mess.contains("printcookie")) {
	            	String h = new Host().getHostname().trim();
            	    // The cookie is looked up in the store's primary index by this host's name. A
            	    // missing record prints the word null.
            	    TFACookie tc = new TFACookieDA().pIdx.get(h);
            	    if(tc != null) {
		            	String uuid = tc.getCookie();
		            	outToClient.println(uuid);
		            } else {
		            	outToClient.println("null");
		            }
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            
	            else if (mess.contains("printtfahome")) {
	            	// An empty line for a null home keeps the reply shape that getTFAHome reads,
	            	// since it joins lines until DONE or FAIL.
	            	String tfahome = Properties.tfaHome;
	            	Output.printTrace("Inside print printtfahome " + tfahome,3); 
	            	if(tfahome != null)	{  
	            		outToClient.println(tfahome);
	            	} else {
	           			outToClient.println("");
	           		}
	            	outToClient.println("DONE");	
	            	processed = true;
	            	continue;
	            }	           
		        
	            else if (mess.contains("printcollections")) {	            	
					// printCollections writes to the client itself, and its return value is
					// printed as one more line.
					outToClient.println(CollectionManager.printCollections(outToClient));
					outToClient.println("DONE");
					processed = true;
					continue;
	            } 
	            
	            else if (mess.contains("stopcollection")) {	            	
					// No DONE is written here; the value stopCollection returns is the last line
					// of the reply.
					outToClient.println(CollectionManager.stopCollection(args.trim(), outToClient));					
					processed = true;
					continue;
	            } 
				
	            /***
	             * Print Hosts
	             */
	            else if (mess.contains("printhosts")) {
	            	Output.printTrace("Print Hosts Requested",3);
	            	TFAHost.printAll(outToClient);
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            } 



				else if (mess.contains("printevents")) {
					String tokens[] = null;
					// The window defaults to 24*60*60 = 86400 seconds. -since 3h gives 10800 and
					// -since 2d gives 172800; any other suffix leaves the default.
					long diff = 24*60*60;
					tokens = (args == null ? "" : args).trim().split(" ");
					List cellList = new	ArrayList();
					for (int i=0;i<tokens.length;i++) {
						String s = tokens[i].trim();
						if (s.equalsIgnoreCase("-since")) {
							String s1 = tokens[i+1];
							String timeInHrs = null;
							if (s1.endsWith("h")) {
								timeInHrs = s1.substring(0,s1.indexOf("h"));
								if(timeInHrs != null) {
									int time = Integer.parseInt(timeInHrs);
									diff = time * 60 * 60;
									Output.printTrace("timeInHours " + time + " diffInSecs " + diff,3);
								}
							} else if (s1.endsWith("d")) {
								timeInHrs = s1.substring(0,s1.indexOf("d"));
								if(timeInHrs != null) {
									int time = Integer.parseInt(timeInHrs);
									diff = time * 24 * 60 * 60;
									Output.printTrace("timeInDays " + time + " diffInSecs " + diff,3);
								}
							}
							
						}
						// '-cell all' reads names from cellnames.txt under the TFA home's internal
						// directory, one per line. Any other following token is a comma list such
						// as cel01,cel02.
						if (s.equalsIgnoreCase("-cell")) {
							
							if(tokens[i+1].equalsIgnoreCase("all")) {
								String filePath = Properties.tfaHome + File.separator + "internal" + File.separator + "cellnames.txt";
								if (new File(filePath).exists()) {
									BufferedReader br;
									try {
										br = new BufferedReader(new FileReader(filePath));
										String line = null;
										while ((line = br.readLine()) != null) {									
											cellList.add(line.trim());
										}
										br.close();
										
									} catch (FileNotFoundException e) {
										Output.print("MessageHandler : FileNotFoundException encountered in printevents");
									} catch (IOException e) {
										Output.print("MessageHandler : IOException encountered in printevents");
									}								
								}
							} else {
								String cellArr[] = tokens[i+1].split(",");
								for (int j=0;j<cellArr.length;j++) {
									cellList.add(cellArr[j].trim());								
								}
							}							
						}
					}

  			      	// Local events print first. Cell events are added only when -cell produced
  			      	// names, and DatabaseParameter takes no time window in either form.
  			      	InstanceStartup.printEvents(outToClient, diff);
  			      	InstanceShutdown.printEvents(outToClient, diff);
  			      	DatabaseParameter.printEvents(outToClient);
  			      	DatabaseGeneralError.printEvents(outToClient, diff);
  			      	AlertClusterEviction.printEvents(outToClient, diff);
  			      	AlertClusterReconfiguration.printEvents(outToClient, diff);
  			      	Generic.printEvents(outToClient, diff);
  			      	AdrIncident.printEvents(outToClient, diff);
  			      	if (cellList.size()>0) {
	  			      	InstanceStartup.printXMLEvents(outToClient, diff, cellList);
	  			      	InstanceShutdown.printXMLEvents(outToClient, diff, cellList);
	  			      	DatabaseParameter.printXMLEvents(outToClient,cellList);
	  			      	DatabaseGeneralError.printXMLEvents(outToClient, diff,cellList);
	  			      	AlertClusterEviction.printXMLEvents(outToClient, diff,cellList);
	  			      	AlertClusterReconfiguration.printXMLEvents(outToClient, diff,cellList);
	  			      	Generic.printXMLEvents(outToClient, diff,cellList);
  			      	}

  			      	outToClient.println("DONE");
  					processed = true;
  					continue;
  			      } 
  			      else if (mess.contains("printstartups")) {	            	
  	            	Output.printTrace("Print Startups Requested",3);
  	            	InstanceStartup.printAll(outToClient);
  	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
  			      else if (mess.contains("printshutdowns")) {	            	
  	            	Output.printTrace("Print Shutdowns Requested",3);
  	            	InstanceShutdown.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
  			      else if (mess.contains("printparameters")) {	            	
  	            	Output.printTrace("Print Parameters Requested",3);
  	            	DatabaseParameter.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
  			      else if (mess.contains("printerrors")) {	            	
  	            	Output.printTrace("Print Errors Requested",3);
  	            	DatabaseGeneralError.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
			      else if (mess.contains("printclustereviction")) {	            	
  	            	Output.printTrace("Print Cluster Evictions Requested",3);
  	            	AlertClusterEviction.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 		
			      else if (mess.contains("printclusterreconfig")) {	            	
  	            	Output.printTrace("Print Cluster Reconfigurations Requested",3);
  	            	AlertClusterReconfiguration.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
			      else if (mess.contains("printgenericevent")) {	            	
  	            	Output.printTrace("Print Generic Events Requested",3);
  	            	Generic.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 
			      else if (mess.contains("printadrincidents")) {	            	
  	            	Output.printTrace("Print ADR Incidents Requested",3);
  	            	AdrIncident.printAll(outToClient);
	            	outToClient.println("DONE");
  					processed = true;
  					continue;
  	            } 			      	  			      
	            else if (mess.contains("printinventory") && !mess.contains("printinventorymerge")) {
	            	Output.printTrace("Print Inventory Requested " + args, 3);
	            	// Empty args or 'local' print only this node's inventory. Anything else is a
	            	// node list for dumpInventoryInNodes.
	            	if(args != null && !(args.trim().equals("")) && !(args.trim().equals("local"))) {
	            		dumpInventoryInNodes(outToClient, args.trim());
	            	} else {
	            		// Print Local Inventory
		            	TFAInventoryManager.printInventory(outToClient);
	            	}            	
	            	outToClient.println("DONE");
	            	processed = true;
	            	continue;
 	            } 	            
				else if (mess.contains("printinventorymerge")) {
					Output.printTrace("Print Inventory For Merge Requested",3);
					// args is passed through unchanged to select the files for a merge.
					TFAInventoryManager.printInvFilesForMerge(outToClient, args);
					outToClient.println("DONE");
					processed = true;
					continue;
				} 
	            else if (mess.contains("printdirectories")) {
	            	Output.printTrace("Inside printdirectories " + args,3);
	            	// Empty args or 'local' print only this node's directories; otherwise args is
	            	// 'all' or a comma list of nodes.
	            	if(args != null && !(args.trim().equals("")) && !(args.trim().equals("local"))) {
	            		dumpDirectoriesInNodes(outToClient, args.trim());
	            	} else {
	            		// Local Directory
	            		TFADirectoryManager.dumpDirectories(outToClient);
	            	}
	     			outToClient.println("DONE");
	     			processed = true;
	     			continue;
 	            } 
	            else if(mess.contains("printinvrunstat")) {
	            	// Local run statistics print first; only the sender node then adds the other
	            	// nodes'.
	            	InventoryRun.print(outToClient);
	            	String curHostName = new Host().getHostname().trim();
	            	
	            	if(host.equals(curHostName)) {
	            		dumpInventoryRunStatsInAllNodes(outToClient);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
	            else if(mess.contains("lastrediscoveryrun")) {
	            	// When the periodic checker thread is absent or has recorded no run yet, the
	            	// reply is DONE alone.
	            	if(Global.getPeriodicCheckerThread() != null) {
	            		Date lastrun = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
		            	if(lastrun != null) {
		            		outToClient.println(lastrun);
		            	}
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
	            }
				else if (mess.contains("printconfig")) {
					Output.printTrace("Print Config Requested" + args,3);
	            	// Empty args or 'local' print this node's single config line; otherwise args
	            	// selects nodes for dumpConfigInNodes.
	            	if(args != null && !(args.trim().equals("")) && !(args.trim().equals("local"))) {
	            		dumpConfigInNodes(outToClient, args.trim());
	            	} else {
	            		// Print Local Config
	            		printConfig(outToClient);
	            	}
	            	outToClient.println("DONE");
					processed = true;
					continue;
 	            } 
				else if (mess.contains("printinternalconfig")) {	            	
					Output.printTrace("Print Internal Config Requested " + args,3);
					// Each setting is printed with an extra newline, so every setting line is
					// followed by an empty line.
					outToClient.println("Number of Threads to inventory files in parallel : " + Global.getThreadPoolSizeForInventory() + "\n" );
					outToClient.println("File Count to switch inventory to parallel file processing : " + Global.getFileCountInventorySwitch() + "\n" );
					if(Global.isInternalSearchString()) {
						outToClient.println("Search String based script execution : ON\n" );
	            	} else {
	            		outToClient.println("Search String based script execution : OFF\n" );
	            	}
					if(Global.isCollectAllDirsByFile()) {
						outToClient.println("Collect All Directories by XML file : ON\n" );
	            	} else {
	            		outToClient.println("Collect All Directories by XML file : OFF\n" );
	            	}

					String exaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
					
					if(exaDom0 != null) {
						outToClient.println("Registered ExaDom0 Host: " + exaDom0 + "\n" );
	            	}

					outToClient.println("DONE");
					processed = true;
					continue;
				}
				else if (mess.contains("printlog")) {
					// The local log is headed by a Node: line before the sender node adds the
					// other nodes' logs.
					String thisHost = new Host().getHostname().trim();
					outToClient.println("Node: " + thisHost);
					LogFile.printLog(outToClient);	
					
					if(host.equals(thisHost)) {
						printLogInAllNodes(outToClient);
					}
					
					outToClient.println("DONE");					
					processed = true;
					continue;
 	            } 	            
	            // Reached only when no branch continued or broke. The reply names reqUser and ends
	            // with FAIL, not FAILED.
	            if (!processed){
	            	outToClient.println("Unknown or Invalid Action received for user : " + reqUser);
	            	outToClient.println("FAIL");	            	
	            }	            
	          }
	        Output.printTrace("MessageHandler : Closing and Exiting", 3);
	        // These closes cover the normal exit; the finally block closes the socket again and
	        // also runs after an exception.
	        outToClient.close();
	        inFromClient1.close();
	        socket.close();			
		} catch (SSLHandshakeException sslhe) {
			
			Output.print("MessageHandler : SSLHandshakeException in running MessageHandler thread" + sslhe.getMessage());
			sslhe.printStackTrace();
			
		} catch (IOException e) {
			
			Output.print("MessageHandler : IOException in running MessageHandler thread");
			e.printStackTrace();
			
		} finally {
			try {
				if (bwp != null) {
					bwp.close();
				}
				socket.close();
			} catch (IOException e) {
			}
			// Runs for every connection; on the secure path the file was never created, so nothing
			// is deleted.
			f.delete();
		}
	}
	
	/**
	 * The commands that only root's client or another node sends. Changes to users and log settings
	 * asked on this host go on to the other nodes, which get host:value:command. Returns true when
	 * the connection is to end.
	 */
	private boolean runRootCommand(String mess, String host, String args, PrintWriter out) throws IOException {
		// The other node sends 'su user -c tag[:extra]' here through sendCommandToRemoteHostPrint;
		// a bare tag runs as this process's own user.
		if (mess.contains("runcommandinhost")) {
			// su <user> -c <tag>[:<arguments>], or a bare tag
			String run[] = args.split(":");
			// The limit of 4 keeps everything after '-c' as one word. 'su bob -c tfactloratop'
			// gives su, bob, -c and tfactloratop and runs as bob. Any run[0] not in that four-word
			// su form is used whole as the tag.
			String su[] = run[0].trim().split(" ", 4);
			boolean asUser = su.length == 4 && su[0].equals("su");
			String tag = asUser ? su[3].trim() : run[0].trim();
			// The tag must map through this node's getCommandFromTag. An unknown tag gets an error
			// line and DONE, and nothing is run.
			String cm = getCommandFromTag(tag);
			if (cm == null) {
				out.println("ERROR: Invalid Tag : " + tag);
			} else {
				// Text after the first ':' is appended as extra words: 'su bob -c tfactloratop:-d
				// 5' runs tfactl analyze -comp oratop -d 5 as bob. Only run[1] is used, so any
				// later colon and the text after it are dropped.
				if (run.length > 1) {
					cm = cm + " " + run[1].trim();
				}
				// an argument list: su's shell runs only "$0" "$@", so no shell reads the command or the words after the tag
				List<String> cmd = new ArrayList<String>(Arrays.asList(cm.trim().split("\\s+")));
				if (asUser) {
					cmd.addAll(0, Arrays.asList(su[0], su[1], su[2], "exec \"$0\" \"$@\"", "--"));
				}
				// Standard error is merged so error lines reach the client in order with output.
				// The loop ends when the process closes its output.
				Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					out.println(line);
				}
				reader.close();
			}
			out.println("DONE");
			return false;
		}
		// args is tag:size from initiateZipTransferUsingTag on the sending node, named here by
		// host. This node calls that node back and pulls the file into its own path for the tag
		// before answering DONE.
		if (mess.contains("zipreadyfortransferusingtag")) {
			String t[] = args.split(":");
			receiveFileFromNodeUsingTag(host, t[0].trim(), t[1].trim());
			out.println("DONE");
			return false;
		}
		// Sent by receiveFileFromNodeUsingTag on the pulling node; the source path comes from the
		// tag as mapped on this node. Returning true ends run's loop.
		if (mess.contains("startziptransferusingtag")) {
			// the raw bytes; the receiver stops at the size it was given
			FileInputStream in = new FileInputStream(getCommandFromTag(args.trim()));
			in.transferTo(socket.getOutputStream());
			in.close();
			return true;
		}
		// User and log commands arrive in two shapes, and f drops the host and finds the command
		// in either position. n1:addtfauser:bob:GROUP gives command addtfauser, value bob and type
		// GROUP; n1:bob:addtfauser:GROUP gives the same, because bob is not a known command.
		List<String> commands = Arrays.asList("addtfauser", "removetfauser", "blocktfauser", "unblocktfauser", "resettfausers",
				"updatetfalogsize", "updatetfalogcount");
		List<String> f = new ArrayList<String>(Arrays.asList(mess.trim().split(":")));
		f.remove(0);
		String command = f.size() > 1 && !commands.contains(f.get(0)) ? f.remove(1) : f.remove(0);
		String value = f.isEmpty() ? "" : f.get(0).trim();
		// The type defaults to USER and is upper-cased, so group becomes GROUP.
		String type = f.size() > 1 ? f.get(1).trim().toUpperCase() : "USER";
		// A command outside the list, such as a bare updatetfalog, is refused as unknown. A
		// command ending in tfauser with an empty name is refused by name. resettfausers ends in
		// tfausers, so it needs no value.
		if (!commands.contains(command) || (value.isEmpty() && command.endsWith("tfauser"))) {
			out.println(commands.contains(command) ? "No user name given for " + command : "Unknown or Invalid Action received : " + mess.trim());
			out.println("FAILED");
			return false;
		}
		boolean ok = false;
		try {
			if (command.equals("addtfauser")) {
				ok = TFAAccessManager.addTFAUser(value, type, true);
				// The type is folded into the command before forwarding, so the other nodes
				// receive addtfauser:TYPE.
				command = command + ":" + type;
			} else if (command.equals("removetfauser")) {
				ok = TFAAccessManager.removeTFAUser(value);
			} else if (command.equals("blocktfauser")) {
				ok = TFAAccessManager.blockTFAUser(value);
			} else if (command.equals("unblocktfauser")) {
				ok = TFAAccessManager.unblockTFAUser(value);
			} else if (command.equals("resettfausers")) {
				ok = TFAAccessManager.resetTFAUsers();
			} else if (command.equals("updatetfalogsize")) {
				// Log size and count need a number. An empty or non-numeric value is reported and
				// leaves ok false, so the reply ends FAILED.
				ok = TFALogManager.updateTFALogSize(Long.parseLong(value));
			} else {
				ok = TFALogManager.updateTFALogCount(Integer.parseInt(value));
			}
		} catch (NumberFormatException e) {
			out.println("Not a number : " + value);
		}
		// Only the node named as sender forwards a successful change. The other nodes apply it and
		// answer, so the change never returns to its origin.
		if (ok && host.equals(new Host().getHostname().trim())) {
			if (command.startsWith("updatetfalog")) {
				TFALogManager.performActionsInRemoteNodes(command, out, value, "SUCCESS", "FAILED");
			} else {
				TFAAccessManager.performActionsInRemoteNodes(command, out, value, "SUCCESS", "FAILED");
			}
		}
		// The final status line follows any lines that the remote helpers wrote.
		out.println(ok ? "SUCCESS" : "FAILED");
		return false;
	}

	/**
	 * Asks every other stored node for its status and copies each reply line to the client; an
	 * unreachable node gets CheckFAIL!<host>!- instead. Replies are read to end of stream because
	 * the status branch breaks after answering. The try encloses the whole walk, so an I/O error
	 * with one node ends it for the rest.
	 */
	private void checkTFAMainInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    EntityCursor<TFAHost> cursor = null;

	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();

	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    
	    // Read-uncommitted lets the cursor walk the TFAHost records without waiting on writers'
	    // locks. Every fan-out helper below opens its cursor the same way.
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);

	    try {
	    	
	      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

	      // The trailing ':' leaves args empty, so noinv is absent and each node includes its
	      // inventory status in the reply.
	      String msg = thisHost + ":" + "checkTFAStatus" + ":";
	      for (TFAHost host : cursor) {
	    	  targetHost = host.getHostname();
	    	  
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  outToClient1.println("CheckFAIL" + "!" + targetHost + "!" + "-");
	          } else {
	        	  outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        	  outToServer.println(msg);
	  	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	  	          
	          		String serverMsgString;
	          		while ((serverMsgString = inFromServer.readLine()) != null) {
	          			outToClient1.println(serverMsgString);
	          		}
		        inFromServer.close();
		        if (!sslSocket.isClosed())
		        	sslSocket.close();
	          }
	        }
	      }
	      
	    } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost ,1);
	    } catch (IOException e) {
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in checkTFAMainInAllNodes");
	    } finally {
            try {
                // The catch also absorbs the failure to close a cursor that was never opened.
                cursor.close();
            } catch (Exception e) {
            }
		}
 
		
	}
	
	/**
	 * Returns process id of the running TFAMain
	 */
	private String getPidOfTFAMain() {
		String sCurrentLine = null;
		String sPid = null;
		try {
			BufferedReader buffReader;
			// The last line of the pid file wins. A missing file prints a stack trace and leaves
			// null.
			buffReader = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"));
			while ((sCurrentLine = buffReader.readLine()) != null) {
				Output.printTrace("Inside getPidOfTFAMain: " + sCurrentLine,3);
				sPid = sCurrentLine;
			}
			buffReader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sPid;
	}
	
	/**
	 * Prints directories for the nodes in nodeList: '' or 'local' selects none, 'all' selects
	 * every stored node including this one, and anything else is a comma list such as 'n1, n2'.
	 * This node prints in-process. Each other node gets thisHost:printdirectories without args and
	 * prints only its own, and its lines are relayed up to its DONE, which is not relayed. The
	 * caller writes the one closing DONE.
	 */
	private void dumpDirectoriesInNodes(PrintWriter outToClient1, String nodeList) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
  		List targetHostList = new ArrayList();
		try {
			// Nothing is added for '' or 'local', because run already prints those locally before
			// this helper would be needed.
			if(nodeList.equals("") || nodeList.equals("local")) {
			
			} else if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}
			} else {
				String hosts[] = nodeList.split(",");
				for(int i=0;i<hosts.length;i++) {
					targetHostList.add(hosts[i].trim());
				}				
			}
			      
		    String msg = thisHost + ":" + "printdirectories" ;
		    
		    Iterator iter = targetHostList.iterator();
		    while (iter.hasNext()) {
		    	targetHost = (String)iter.next();
		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        } else {
		        	TFADirectoryManager.dumpDirectories(outToClient1);
		        }
		    }

		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
	    } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
		}
	}
	
	/**
	 * The same node walk as dumpDirectoriesInNodes, using printconfig; each node contributes its
	 * one '!'-separated printConfig line.
	 */
	private void dumpConfigInNodes(PrintWriter outToClient1, String nodeList) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
  		List targetHostList = new ArrayList();
		try {
			if(nodeList.equals("") || nodeList.equals("local")) {
			
			} else if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}
			} else {
				String hosts[] = nodeList.split(",");
				for(int i=0;i<hosts.length;i++) {
					targetHostList.add(hosts[i].trim());
				}				
			}
			      
		    String msg = thisHost + ":" + "printconfig" ;
		    
		    Iterator iter = targetHostList.iterator();
		    while (iter.hasNext()) {
		    	targetHost = (String)iter.next();
		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        } else {
		        	printConfig(outToClient1);
		        }
		    }

		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
	    } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
		}
		
	}
	

	
	/**
	 * The same node walk as dumpDirectoriesInNodes, using printinventory. For 'all', the cell
	 * inventories kept on this node are added after the node loop. For lists other than 'all' no
	 * cursor is opened, and the close in finally fails into its empty catch.
	 */
	private void dumpInventoryInNodes(PrintWriter outToClient1, String nodeList) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
  		List targetHostList = new ArrayList();
		try {
			if(nodeList.equals("") || nodeList.equals("local")) {
			
			} else if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}
			} else {
				String hosts[] = nodeList.split(",");
				for(int i=0;i<hosts.length;i++) {
					targetHostList.add(hosts[i].trim());
				}				
			}
			      
		    String msg = thisHost + ":" + "printinventory" ;
		    
		    Iterator iter = targetHostList.iterator();
		    while (iter.hasNext()) {
		    	targetHost = (String)iter.next();
		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        } else {
		        	TFAInventoryManager.printInventory(outToClient1);
		        }
		    }

		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpDirectoriesInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

		// For 'all' only, each cell listed in cellnames.txt under internalDir that has an
		// inventory_<cell>.xml in the inventory directory has its file entries printed with the
		// cell name. cel01, for example, reads inventory_cel01.xml; cells without a file are
		// skipped.
		if (nodeList.equals("all")) {
			//Printing local cell inventory also
			List cells = new ArrayList();
			String filePath = Properties.internalDir + File.separator + "cellnames.txt";
			if (new File(filePath).exists()) {
				BufferedReader br;
				try {
					br = new BufferedReader(new FileReader(filePath));
					String line = null;
					while ((line = br.readLine()) != null) {									
						cells.add(line.trim());
					}
					br.close();
					
					if (cells.size()>0) {
						Output.printTrace("No of cells : " + cells.size(),3);
						Iterator iter = cells.iterator();
						while (iter.hasNext()) {
							String cell = (String)iter.next();
							String inventoryXMLFile = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
							if (new File(inventoryXMLFile).exists()) {
								Output.printTrace("Inventory File exists : " + inventoryXMLFile,3);
								CreateFileEntitiesFromXml cfeXML = new CreateFileEntitiesFromXml(inventoryXMLFile);
								for (FileEntity file : cfeXML.getFileEntities()) {
									file.printFileDetails(outToClient1, cell);
								}	
							}
						}	
					}
				} catch (FileNotFoundException e) {
					Output.print("MessageHandler : FileNotFoundException encountered in printinventory");
				} catch (IOException e) {
					Output.print("MessageHandler : IOException encountered in printinventory");
				}								
			}
			
		}
	}

	/**
	 * Walks every other stored node with printOngoingCollections. Because the host field names
	 * this node, the others print only their own collections.
	 */
	private void dumpOngoingCollectionsInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);

		try {
		      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

		      String msg = thisHost + ":" + "printOngoingCollections" ;
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();

		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}	
	
	
	
	
	/**
	 * Forwards printactions with the caller's filter to every other stored node, relaying each
	 * reply up to its DONE.
	 */
	private void dumpActionsInAllNodes(PrintWriter outToClient1, String args) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);

		try {
		      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

		      String msg = thisHost + ":" + "printactions" + ":" + args;
		      // A null filter is left out of the message, since concatenation would otherwise send
		      // the text null, which the other node would read as a filter.
		      if(args == null)
		    	  msg = thisHost + ":" + "printactions";
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();

		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpActionsInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}
	
	/**
	 * With repLoc empty, asks every other node for its repository. With repLoc naming a host, the
	 * first other node found in the store only triggers one request, which goes to repLoc, and the
	 * loop then stops. The message carries no args, so the asked node prints its own repository
	 * and does not fan out.
	 */
	private void dumpRepositoryInAllNodes(PrintWriter outToClient1, String repLoc) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);

		try {
		      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

		      String msg = thisHost + ":" + "printrepository" ;
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();
		    	  if (!(targetHost.equalsIgnoreCase(thisHost))) {
			    	  if(!repLoc.equals("")) {
			    		  targetHost = repLoc;
			    	  }
			        	Output.printTrace("Making Socket connection to :" + targetHost,3);
			        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			        	if (sslSocket == null) {
			        		outToClient1.println("Connection refused!"+targetHost);
			        		continue;
			        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		        // The test uses the stored record, not targetHost, which repLoc may have replaced,
		        // so it checks whether this pass went to another node.
		        if(!repLoc.equals("") && !host.getHostname().equalsIgnoreCase(thisHost)) {
		        	break;
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpRepositoryInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}
	
	/**
	 * Asks host1 for its inventory location by sending host1 itself as args. host1 finds its own
	 * name and answers locally with the path and '!'. Nothing is sent when host1 is this node.
	 */
	private void dumpRemoteInventoryLocation(PrintWriter outToClient1, String host1) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String thisHost = new Host().getHostname().trim();
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;

		try {
		      String msg = thisHost + ":" + "getInventoryLocation" + ":" + host1;
		      if(!(host1.equals(thisHost))) {
		    	  	Output.printTrace("Making Socket connection to :" + host1,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(host1.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+host1);
		        	} else {
				    	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
				    	outToServer.println(msg);				    	
				    	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));				    	
				    	String fromServer;
				    	while ((fromServer = inFromServer.readLine()) != null) {
				    		if(fromServer.equals("DONE")) {
				    			break;
				    		}
				    		outToClient1.println(fromServer);
				    	}
				    	inFromServer.close();

				    	if (!sslSocket.isClosed())
				    		sslSocket.close();
		        	}
		      } 
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + host1,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + host1,1);
	    	Output.print("MessageHandler : IOException in dumpRemoteInventoryLocation");
	    }
	}
	
	/**
	 * The repository counterpart of dumpRemoteInventoryLocation: host1 is sent as args, so host1
	 * answers with its own repository directory and '!'.
	 */
	private void dumpRemoteRepositoryLocation(PrintWriter outToClient1, String host1) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String thisHost = new Host().getHostname().trim();
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;

		try {
		      String msg = thisHost + ":" + "getRepositoryLocation" + ":" + host1;
		      if(!(host1.equals(thisHost))) {
		    	  	Output.printTrace("Making Socket connection to :" + host1,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(host1.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+host1);
		        	} else {
				    	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
				    	outToServer.println(msg);				    	
				    	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));				    	
				    	String fromServer;
				    	while ((fromServer = inFromServer.readLine()) != null) {
				    		if(fromServer.equals("DONE")) {
				    			break;
				    		}
				    		outToClient1.println(fromServer);
				    	}
				    	inFromServer.close();

				    	if (!sslSocket.isClosed())
				    		sslSocket.close();
		        	}
		      } 
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + host1,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + host1,1);
	    	Output.print("MessageHandler : IOException in dumpRemoteRepositoryLocation");
	    }
	}
	

	/**
	 * Walks every other stored node with printinvrunstat and relays each node's lines up to its
	 * DONE.
	 */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
		try {
		      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

		      String msg = thisHost + ":" + "printinvrunstat" ;
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();

		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}
	
	
	/**
	 * Walks every other stored node with printlog. Each node's reply starts with its own Node:
	 * header, so the merged output stays attributed.
	 */
	private void printLogInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	 
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
		try {
		      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);		      
		      String msg = thisHost + ":" + "printlog" ;
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();

		        if (!(targetHost.equalsIgnoreCase(thisHost))) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("Connection refused!"+targetHost);
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in printLogInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}
	
	
	/**
	 * Forwards searchusingtnt with the same args to each other node whose name occurs in field 7
	 * of args, or to every node when that field is empty. A node that cannot be reached gets a
	 * padded error line instead of results.
	 */
	private void  doSearchInAllNodes(PrintWriter outToClient1, String args) {
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	    
	    String hostSuc = null;
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
  		config.setReadUncommitted(true);
		try {
		    cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

		      String msg = thisHost + ":" + "searchusingtnt" + ":" + args;
		      if(args == null)
		    	  msg = thisHost + ":" + "searchusingtnt";
		      // args is split here only to read the host list in field 7. The test is a substring
		      // match, so the field 'n1 n2' selects hosts n1 and n2.
		      String v[] = args.split("~");
      	    hostSuc = v[7].trim();
		      for (TFAHost host : cursor) {
		    	  targetHost = host.getHostname();
		    	  boolean hostTobeAdded = false;
		    	  if(hostSuc.equals("") || hostSuc.indexOf(targetHost) >= 0) {
		    		  hostTobeAdded = true;
		    	  }
		        if (!(targetHost.equalsIgnoreCase(thisHost)) && hostTobeAdded) {
		        	Output.printTrace("Making Socket connection to :" + targetHost,3);
		        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
		        	if (sslSocket == null) {
		        		outToClient1.println("\n\nERROR : Skipping analysis on the host " + targetHost + " as TFA is down !\n\n");
		        		continue;
		        	}
		        	outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
		        	outToServer.println(msg);
		        	inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
		        	String fromServer;
		        	while ((fromServer = inFromServer.readLine()) != null) {
		        		if(fromServer.equals("DONE")) {
		        			break;
		        		}
		        		outToClient1.println(fromServer);
		        	}
		        	inFromServer.close();

		        	if (!sslSocket.isClosed())
		        		sslSocket.close();
		        }
		      }
		      
		 } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in doSearchInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}

	}
	
	
	/**
	 * Returns build version
	 */
	private String getBuildVersion() {
		Output.printTrace("Reading build version file....",3);
		String sCurrentLine = null;
		String sBuildVersion = "";
		// A missing file gives an empty string; otherwise the last line, trimmed, is the version.
		File file = new File(Properties.buildVersionFile);
		if (!file.exists())
			return sBuildVersion;
		try {			
			BufferedReader buffReader = new BufferedReader(new FileReader(Properties.buildVersionFile));
			while ((sCurrentLine = buffReader.readLine()) != null) {
				sBuildVersion = sCurrentLine.trim();
			}
			buffReader.close();
		} 
		catch (Exception e) {
			Output.print("MessageHandler : IOException while reading build file");			
		}
		return sBuildVersion;
	}

	/**
	 * Rewrites the whole config properties file to set one key: load, set, store.
	 * java.util.Properties.store writes the entries in no fixed order under a timestamp comment
	 * line, so the old file's comments and key order are not kept. Failures are only logged.
	 */
	private void updateConfigPropertiesFile(String pName, String pValue) {
		try {
			FileInputStream cp = new FileInputStream(Properties.configPropertiesFile);
			java.util.Properties configFileProps = new java.util.Properties();
			configFileProps.load(cp);
			cp.close();
			configFileProps.setProperty(pName, pValue);
			FileOutputStream fos = new FileOutputStream(Properties.configPropertiesFile);
			configFileProps.store(fos, null);
			fos.close();
		} 
		catch (IOException ioe) {
			Output.print("MessageHandler : IOException while updating config file: " + ioe.getMessage());
		} 
		catch (Exception e) {
			Output.print("MessageHandler : Exception while updating config file " + e.getMessage());
		}
	}

	
	/**
	 * Decides whether targetDirectory may hold a repository. It must equal, as a string, either
	 * the parent directory of a stored zip or the default repository location for this install
	 * type and node type.
	 */
	private boolean checkForValidity(String targetDirectory) {
		boolean isValid = false;
		Set validZipDirs = new HashSet();
		ZipEntity zipEntity = null;
		EntityCursor<ZipEntity> cursor = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
		for (Iterator iter = cursor.iterator(); iter.hasNext();) {
			zipEntity = (ZipEntity)iter.next();
			String zipFullName = zipEntity.getFileNameFull();
			String zipDirecory = zipFullName;
			// The two substring calls leave the parent directory: /u01/repo/coll1/a.zip gives
			// /u01/repo/coll1. Names without a separator add nothing.
			if(zipDirecory.contains(File.separator)) {
				zipDirecory = zipDirecory.substring(0,zipDirecory.lastIndexOf(File.separator));
				zipDirecory = zipDirecory.substring(0,zipFullName.lastIndexOf(File.separator));
				validZipDirs.add(zipDirecory);
			}
		}
		cursor.close();
		// For GI, the default is <oracle base>/tfa/repository when an oracle base is known.
		// Otherwise it is two levels above the TFA home: /u01/app/tfa/n1/tfa_home gives
		// /u01/app/tfa/repository.
		if (Properties.getInstance().getInstallType().equals("GI")) {
			String oracleBase = Properties.getOracleBase();
			if (oracleBase != null) {
				validZipDirs.add(oracleBase + File.separator + "tfa" + File.separator + "repository");
			} else {
				oracleBase = Properties.tfaHome;
				oracleBase = oracleBase.substring(0,oracleBase.lastIndexOf(File.separator));
				oracleBase = oracleBase.substring(0,oracleBase.lastIndexOf(File.separator));
				validZipDirs.add(oracleBase+ File.separator + "repository");
			}
		} else {			
			// ODA node types use <TFA home>/repository. Other nodes go two levels up only when the
			// home path contains this host's name, as in the GI fallback.
			if(Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest") ) {
				validZipDirs.add(Properties.tfaHome + File.separator + "repository");
			} else {
				if(Properties.tfaHome.contains(new Host().getHostname().trim())) {
					String oracleBase = Properties.tfaHome;
					oracleBase = oracleBase.substring(0,oracleBase.lastIndexOf(File.separator));
					oracleBase = oracleBase.substring(0,oracleBase.lastIndexOf(File.separator));
					validZipDirs.add(oracleBase+ File.separator + "repository");
				}  else {
					validZipDirs.add(Properties.tfaHome + File.separator + "repository");
				}
			}
		}
		
		Output.printTrace("Valid directories for repository : " + validZipDirs,3);
		// One trailing separator is removed, so /x/repository/ matches /x/repository; a doubled
		// separator would not.
		if(targetDirectory.endsWith(File.separator)) {
			targetDirectory = targetDirectory.substring(0,targetDirectory.length()-1);
		}
		if (validZipDirs.contains(targetDirectory)) {
			isValid = true;
		}
		Output.printTrace("Output of validity : " + isValid,3);
		return isValid;

		
	}

	/**
	 * True only for an existing directory with no entries; a missing path or a plain file gives
	 * false.
	 */
	private boolean isDirectoryEmpty(String targetDirectory) {
		boolean isEmpty = false;
		File targetDir = new File(targetDirectory);
		if(targetDir.isDirectory()) {
			String []listFiles = targetDir.list();
			if (listFiles.length == 0) {
				isEmpty = true;
			}
		}
		return isEmpty;		
	}
	
	/**
	 * Asks another node for its TFA home with printtfahome and joins the reply lines up to DONE or
	 * FAIL into one string. It returns CONNECTION REFUSED when no socket can be made. It returns
	 * the empty string for this node's own name, compared ignoring case, and after an I/O error.
	 */
	public String getTFAHome(String hostName) {
		String tfaHome = "";
		PrintWriter outToServer = null;
		BufferedReader inFromServer = null;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		String thisHost = new Host().getHostname().trim();
		String msg = thisHost + ":" + "printtfahome";
		
		try {
			if (!hostName.equalsIgnoreCase(thisHost)) {
				Output.printTrace("Making Socket connection to :" + hostName, 3);
				SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hostName.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
				if (sslSocket == null) {
					Output.print("Connection refused by " + hostName);
					return "CONNECTION REFUSED";
				}
				
				outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
				outToServer.println(msg);
				
				inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
				
				String fromServer;
				// Lines are joined with nothing between them, so a one-line home comes back
				// exactly as the other node printed it.
				while ((fromServer = inFromServer.readLine()) != null && (!fromServer.equals("DONE") && !fromServer.equals("FAIL"))) {
					tfaHome = tfaHome + fromServer;
				}				
				inFromServer.close();				
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}
			}
		} catch (UnknownHostException e) {
			Output.print("Unknown host: " + hostName);
		} catch (IOException e) {
			Output.print("MessageHandler : IOException while getTFAHome");
		}
		Output.printTrace("tfahome: " + tfaHome, 3);
		return tfaHome;
	}

	
	/**
	 * Checks for the existance of database
	 * @param dbName name of the database 
	 * @return true if database is present else false
	 */
	private boolean checkDbExistance(String dbName) {
		String db = dbName.trim();
		Output.printTrace("Checking for existance of database : " + db, 3);
		boolean exists = false;
		// Every database named in the directory mappings is collected into a set before comparing.
		Vector totalDirectories = DirectoryMappings.getInstance().getDirectories();
		Set databases = new HashSet();
		for (DirectoryMappingType dt : (Vector<DirectoryMappingType>)totalDirectories) {
			databases.add(dt.database);
		}
		// A name matches when the mappings hold it in all lower or all upper case. A request for
		// Orcl matches a stored orcl or ORCL, but not a stored Orcl.
		if (databases.contains(db.toLowerCase()) || (databases.contains(db.toUpperCase()))) {
			exists = true;
		}
		Output.printTrace("Database exists : "+exists, 3);
		return exists;
	}
	
	/**
	 * Announces four files to serverHost in this order: the patch script, its wrapper, the zip or,
	 * when no zip exists here, the tar, and the init template. Each announcement makes that node
	 * pull the file back by tag. Any exception stops the remaining announcements and is only
	 * logged.
	 */
	private void deployPatchFiles(String serverHost, PrintWriter outToClient1) {
		try {
			System.out.println("Inside deployPatchFiles()");			
			initiateZipTransferUsingTag(serverHost, "patchScript", outToClient1);
			initiateZipTransferUsingTag(serverHost, "patchScriptWrapFile", outToClient1);			
			// The zip is preferred; the tar is sent only when the zip's path does not exist on
			// this node.
			if (new File(getCommandFromTag("tfapatchzip")).exists())
				initiateZipTransferUsingTag(serverHost, "tfapatchzip", outToClient1);
			else initiateZipTransferUsingTag(serverHost, "tfapatchtar", outToClient1);
			initiateZipTransferUsingTag(serverHost, "inittfatmpl", outToClient1);
		} catch (Exception e) {
			Output.print("MessageHandler : Exception while deploying patch files");
		}
					
    }

	/**
	 * First step of a copy by tag: sends thisHost:zipreadyfortransferusingtag:tag:size to
	 * remoteHost, where size is the length of this node's file for the tag. That node's
	 * runRootCommand calls back, asks for startziptransferusingtag and reads that many bytes into
	 * its own path for the tag. No reply is read here.
	 */
	private void initiateZipTransferUsingTag(String remoteHost, String tag, PrintWriter outToClient1) {
		PrintWriter outToServer = null;
		String thisHost = new Host().getHostname().trim();
		String targetZipFile = getCommandFromTag(tag);
		// File.length is 0 for a missing file, so the other side would then expect an empty copy.
		long zipSize = new File(targetZipFile).length();
		String msg = thisHost + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + zipSize;
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		try {
			Output.printTrace("Making secure socket connection to " + remoteHost, 3);			
			Output.printTrace("Sending message that file is ready for transfer " + tag, 3);
			sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket == null) {
				outToClient1.println("Connection refused!"+remoteHost);
				return;
			}
			outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        outToServer.println(msg);
		} catch (Exception e) {			
			Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
		}
	}
	
	
	/**
	 * Sends a zipreadyfortransfer line to remoteHost carrying the remote path, the local path and
	 * the size of localZipFile. Unlike the tag form, explicit paths travel in the message.
	 */
	private void initiateZipTransfer(File localZipFile, File remoteZipFile, String remoteHost, PrintWriter outToClient1) {
		PrintWriter outToServer = null;
		String thisHost = new Host().getHostname().trim();
		String msg = thisHost + ":" + "zipreadyfortransfer" + ":" + remoteZipFile.getAbsolutePath() + ":" + localZipFile.getAbsolutePath() + ":" + localZipFile.length();
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		try {
			Output.printTrace("Making secure socket connection to " + remoteHost, 3);			
			Output.printTrace("Sending message that file is ready for transfer " + remoteZipFile.getAbsolutePath(), 3);
			sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket == null) {
				outToClient1.println("Connection refused!"+remoteHost);
				return;
			}
			outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        outToServer.println(msg);
		} catch (Exception e) {			
			Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
		}
	}
	

	/**
	 * Pulls remoteZipFile from remoteHost into localZipFile. It sends startziptransfer with the
	 * path and size, then copies 8192-byte reads until zipSize bytes are written or the stream
	 * ends. A non-numeric zipSize throws inside the loop and is only logged, after the local file
	 * has been created.
	 */
	private void receiveFileFromNode(String localZipFile, String remoteZipFile, String zipSize, String remoteHost) {
	    try {
			String thisHost = new Host().getHostname().trim();
			String msg = thisHost + ":" + "startziptransfer" + ":" + remoteZipFile + ":" + zipSize;
			String trustStore = Properties.trustStore;
			String trustStorePassword = Properties.trustStorePassword;
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket != null) {			
				InputStream is = sslSocket.getInputStream();
				Output.printTrace("Requesting " + remoteHost + " to start file transfer from " + remoteZipFile,3);
				PrintWriter outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
			    outToServer.println(msg);
				Output.printTrace("Reading from socket input stream of " + remoteHost + " to " + localZipFile, 3);
			    byte[] bytearray = new byte[8192];
		        int bytesRead = 0;
		        FileOutputStream fos = new FileOutputStream(localZipFile);
		        BufferedOutputStream bos = new BufferedOutputStream(fos);
		        int totalBytesRead = 0;
		        // For zipSize 20000, reads of 8192, 8192 and 3616 bytes bring the total to exactly
		        // 20000, and the second test stops the loop. The first test stops it when an
		        // earlier chunk already reached the size.
		        while ((bytesRead = is.read(bytearray)) != -1) {
		        	if(Long.valueOf(zipSize) <= totalBytesRead) {
		        		break;
		        	}
		        	bos.write(bytearray, 0, bytesRead);
		        	bos.flush();
		        	totalBytesRead += bytesRead;
		        	if(totalBytesRead == Long.valueOf(zipSize)) {
		        		break;
		        	}
		        }
		        Output.printTrace("Total number of bytes written = " + totalBytesRead,3);
		        bos.close();
			} else {
				Output.printTrace("Unable to connect to " + remoteHost, 3);
			}
		} catch (Exception e) {
			Output.print("MessageHandler : Exception in receiving file from remote node");
			e.printStackTrace();
		}    
	}

	/**
	 * The receiving half of a copy by tag: the destination is this node's path for the tag, and
	 * the request carries only the tag, so the sending node resolves its own source path. The loop
	 * stops at zipSize bytes just as in receiveFileFromNode.
	 */
	private void receiveFileFromNodeUsingTag(String remoteHost, String tag, String zipSize) {
	    try {
			String thisHost = new Host().getHostname().trim();
			String remoteZipFile = getCommandFromTag(tag);
			String msg = thisHost + ":" + "startziptransferusingtag" + ":" + tag;
			String trustStore = Properties.trustStore;
			String trustStorePassword = Properties.trustStorePassword;
			SSLSocket sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket != null) {			
				InputStream is = sslSocket.getInputStream();
				Output.printTrace("Requesting " + remoteHost + " to start file transfer from " + remoteZipFile,3);
				PrintWriter outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
			    outToServer.println(msg);
				Output.printTrace("Reading from socket input stream of " + remoteHost + " to " + remoteZipFile, 3);
			    byte[] bytearray = new byte[8192];
		        int bytesRead = 0;
		        // The output file is this node's path for the tag, even though the variable is
		        // named for the remote file.
		        FileOutputStream fos = new FileOutputStream(remoteZipFile);
		        BufferedOutputStream bos = new BufferedOutputStream(fos);
		        int totalBytesRead = 0;
		        while ((bytesRead = is.read(bytearray)) != -1) {
		        	if(Long.valueOf(zipSize) <= totalBytesRead) {
		        		break;
		        	}
		        	bos.write(bytearray, 0, bytesRead);
		        	bos.flush();
		        	totalBytesRead += bytesRead;
		        	if(totalBytesRead == Long.valueOf(zipSize)) {
		        		break;
		        	}
		        }
		        Output.printTrace("Total number of bytes written = " + totalBytesRead,3);
		        bos.close();
			} else {
				Output.printTrace("Unable to connect to " + remoteHost, 3);
			}
		} catch (Exception e) {
			Output.print("MessageHandler : Exception in receiving file from remote node");
			e.printStackTrace();
		}    
	}	
	
	
	
	/**
	 * Asks remoteHost to run a tag as user usern and relays its output lines until DONE. Any
	 * exception becomes one error line to the client.
	 */
	private void sendCommandToRemoteHostPrint(String remoteHost, String command, PrintWriter outToClient1, String add, String usern) {
		Output.printTrace("Sending command " + command + " to remote host : " +  remoteHost  , 3);
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
		String thisHost = new Host().getHostname().trim();
		// With usern bob, tag tfactloratop and add '-d 5', the line is n1:runcommandinhost:su bob
		// -c tfactloratop:-d 5. runRootCommand on that node splits it back into user, tag and
		// extra words; an empty add leaves a trailing ':' that split drops.
		String msg = thisHost + ":" + "runcommandinhost" + ":" + "su " + usern + " -c " + command + ":" + add;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		try {
			Output.printTrace("Making secure socket connection to " + remoteHost, 3);			
			Output.printTrace("Sending message to execute command : " + command, 3);
			sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket == null) {
				outToClient1.println("Connection refused!"+remoteHost);
				return;
			}
			outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        outToServer.println(msg);
	        inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	        String serverMsgString;
	        while ((serverMsgString = inFromServer.readLine()) != null) {
	        	if(serverMsgString.equals("DONE")) {
	        		break;
	        	}
	        	outToClient1.println(serverMsgString);
	        } 
	        inFromServer.close();
	        if (!sslSocket.isClosed()) {
	        	sslSocket.close();
	        }
		} catch (Exception e) {			
			outToClient1.println("Couldn't get I/O for the connection to Host : " + remoteHost);
		}
	}


	/**
	 * Sends thisHost:runcommandinhost:command and closes the socket without reading a reply. The
	 * other node's output and status are never seen here, and all failures are swallowed.
	 */
	private void sendCommandToRemoteHost(String remoteHost, String command, PrintWriter outToClient1) {
		Output.printTrace("Sending command " + command + " to remote host : " +  remoteHost  , 3);
		PrintWriter outToServer = null;
		String thisHost = new Host().getHostname().trim();
		String msg = thisHost + ":" + "runcommandinhost" + ":" + command;
		
		String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		try {
			Output.printTrace("Making secure socket connection to " + remoteHost, 3);			
			Output.printTrace("Sending message to execute command : " + command, 3);
			sslSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
			if (sslSocket == null) {
				outToClient1.println("Connection refused!"+remoteHost);
				return;
			}
			outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        outToServer.println(msg);
	        if (!sslSocket.isClosed()) {
	        	sslSocket.close();
	        }
			
		} catch (Exception e) {			
		}
	}

	
	/**
	 * The same walk as checkTFAMainInAllNodes, using checkautopatchingenabled. Lines from each
	 * other node are relayed to end of stream, and an unreachable node gets 'Connection Refused by
	 * <host>'.
	 */
	private void checkAutoPatchingInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    EntityCursor<TFAHost> cursor = null;

	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();

	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
	    config.setReadUncommitted(true);

	    try {
	    	
	      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

	      String msg = thisHost + ":" + "checkautopatchingenabled" + ":";
	      for (TFAHost host : cursor) {
	    	  targetHost = host.getHostname().trim();
	    	  
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  outToClient1.println("Connection Refused by "+targetHost);
	          } else {
	        	  outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        	  outToServer.println(msg);
	  	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          		
	          		String serverMsgString;
	          		while ((serverMsgString = inFromServer.readLine()) != null) {
	          			outToClient1.println(serverMsgString);
	          		}
		        inFromServer.close();
		        if (!sslSocket.isClosed())
		        	sslSocket.close();
	          }
	        }
	      }
	      
	    } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost ,1);
	    } catch (IOException e) {
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in checkAutoPatchingInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}
 
		
	}
	
	/**
	 * The same walk as checkAutoPatchingInAllNodes, using checkkeystoresupdated. Each other node's
	 * lines are relayed until it closes the stream.
	 */
	private void checkKeyStoresUpdatedInAllNodes(PrintWriter outToClient1) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    EntityCursor<TFAHost> cursor = null;

	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();

	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
	    config.setReadUncommitted(true);

	    try {
	    	
	      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);

	      String msg = thisHost + ":" + "checkkeystoresupdated" + ":";
	      for (TFAHost host : cursor) {
	    	  targetHost = host.getHostname();
	    	  
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  outToClient1.println("Connection Refused by "+targetHost);
	          } else {
	        	  outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        	  outToServer.println(msg);
	  	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          		
	          		String serverMsgString;
	          		while ((serverMsgString = inFromServer.readLine()) != null) {
	          			outToClient1.println(serverMsgString);
	          		}
		        inFromServer.close();
		        if (!sslSocket.isClosed())
		        	sslSocket.close();
	          }
	        }
	      }
	      
	    } catch (UnknownHostException e) {
	    	Output.printTrace("Don't know about host: " + targetHost ,1);
	    } catch (IOException e) {
	    	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	    	Output.print("MessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
	    } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}
 
		
	}

	/**
	 * Asks each space-separated secondary whether tagName exists in its repository. Every line is
	 * relayed until the stream ends, which the checktagexists branch causes by breaking. The local
	 * node is never asked, and unreachable nodes are skipped without a message.
	 */
	private void checkTagExistsInNodes(PrintWriter outToClient1, String secNodeList, String tagName) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    boolean processed = false;
	    CursorConfig config = new CursorConfig();
	    config.setReadUncommitted(true);
	    try {
	    
	      String secondarys[] = secNodeList.split(" ");
	      String msg = thisHost + ":" + "checktagexists" + ":" + tagName;
	      for (String host : secondarys) {
	    	  targetHost = host;
	    	  
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  continue;
	          } else {
	        	  outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        	  outToServer.println(msg);
	  	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          		String serverMsgString;
	          		while ((serverMsgString = inFromServer.readLine()) != null) {
	          			if(serverMsgString.contains("Tag already exists")) {
	          				processed = true;
	          			} 
	          			outToClient1.println(serverMsgString);	          			
	          		}
	          		
		        inFromServer.close();
		        if (!sslSocket.isClosed())
		        	sslSocket.close();
	          		
	          		// The walk stops at the first node that reports the tag, so one existing copy
	          		// is enough to answer.
	          		if(processed) {
	          			break;
	          		}
	          }
	        }
	      }
	      
	    } catch (UnknownHostException e) {
	    	Output.print("Unknown host: " + targetHost);
	    } catch (IOException e) {
	    	Output.print("MessageHandler : IOException in checkTagExistsInNodes");
	    }
 
		
		
	}
	
	/**
	 * Returns the stored inventory status unchanged; the value is also written to the trace.
	 */
	private String getInventoryRunStatus() {
		String status = InventoryRun.getInventoryStatus();
		Output.printTrace("status of Inventory Run : " + status,3);
		return status;
	}

	/**
	 * Sends adddirectory with path to the other nodes in nodeList, which is 'all' or a comma list.
	 * This node is skipped, so any local add is the caller's task. Remote output and refusals
	 * reach the client only when an explicit list leaves out this node; otherwise they go only to
	 * the trace.
	 */
	private void addDirectoryInNodes(String path, PrintWriter outToClient1, String nodeList) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor= null;
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
	    boolean printNodeFailure = false;
		  CursorConfig config = new CursorConfig();
	  		config.setReadUncommitted(true);
	  List targetHostList = new ArrayList();
	    try {
	      if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}
			} else {
				String hosts[] = nodeList.split(",");
				for(int i=0;i<hosts.length;i++) {
					targetHostList.add(hosts[i].trim());
				}
				// This is a substring test on the raw list: 'n1,n2' with this host n1 turns
				// relaying off.
				if(!(nodeList.contains(thisHost))) {
					printNodeFailure = true;
				}
			}
	      
	      String msg = thisHost + ":" + "adddirectory" + ":" + path;
	      Iterator iter = targetHostList.iterator();
	      while (iter.hasNext()) {
	    	  targetHost = (String)iter.next();
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  if(printNodeFailure) {
	        		  outToClient1.println("Connection refused!"+targetHost);
	        	  }
	          } else {
	           outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	           outToServer.println(msg);
	           inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	           String fromServer;
	           while ((fromServer = inFromServer.readLine()) != null) {
		          	// Reading stops at DONE or at a line starting with SUCCESS or FAILED, and that
		          	// status line is itself relayed when relaying is on.
		          	if(fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED")) {
		      				Output.printTrace("fromServer : "+fromServer,3);		      				
		      				if (printNodeFailure) {
				          		outToClient1.println(fromServer);		          			
		          			}
		      				break;
		          	}	      			
		          	if (printNodeFailure) {
		          		outToClient1.println(fromServer);
		          	}
		      }	           
		      inFromServer.close();
		      if (!sslSocket.isClosed())
		        	sslSocket.close();
	          }
	        }
	      	
	      }        
	       
	 } catch (UnknownHostException e) {
	       	Output.printTrace("Don't know about host: " + targetHost,1);
	       } catch (IOException e) {
	    	   
	      	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	      	Output.print("MessageHandler : IOException in addDirectoryInNodes");
	      } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
		}		
	}
		
	/**
	 * Removes path on each node of nodeList. Other nodes get removedirectory, and their lines are
	 * read up to the status line and dropped. This node removes in-process, and only its status is
	 * returned, so the result stays DONE when this node is not in the list. Unreachable nodes are
	 * skipped silently.
	 */
	private String removeDirectoryInNodes(PrintWriter outToClient1, String path, String nodeList) {
		String status = "DONE";
		Output.printTrace("removeDirectoryInNodes :"+nodeList,3);
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	    
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
		  CursorConfig config = new CursorConfig();
	  		config.setReadUncommitted(true);
	  List targetHostList = new ArrayList();
	  
	    try {
	    	if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}	      	
			    } else {
					String hosts[] = nodeList.split(",");
					for(int i=0;i<hosts.length;i++) {
						targetHostList.add(hosts[i].trim());
					}				
				}
	      String msg = thisHost + ":" + "removedirectory" + ":" + path;
	      Iterator iter = targetHostList.iterator();
	      while (iter.hasNext()) {
	    	  targetHost = (String)iter.next();

	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null)
	            continue;
	          outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	          outToServer.println(msg);
	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          String fromServer;
	          while ((fromServer = inFromServer.readLine()) != null) {
	          	if(fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED")) {
	          		break;
	          	}
	          }
	          inFromServer.close();

	          if (!sslSocket.isClosed())
	            sslSocket.close();
	        }
	        else {
	        	// The local status replaces the default, so the last matching entry for this node
	        	// decides the returned value.
	        	status = TFADirectoryManager.removeDirectory(path,outToClient1, false);
	        }

	      }


	 } catch (UnknownHostException e) {
	       	Output.printTrace("Don't know about host: " + targetHost,1);
	       } catch (IOException e) {
	    	   
	      	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	      	Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
	      } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
		}		
		
		
		return status;		
	}
	
	/**
	 * Derives another node's TFA home by swapping host names in this node's path.
	 * /u01/tfa/n1/tfa_home on n1 becomes /u01/tfa/n2/tfa_home for n2, and a home without
	 * <host>/tfa_home in it is returned unchanged.
	 */
	private String getRemoteTFAHome(String hostName) {
		String localHostName = new Host().getHostname().trim();
		String localTFAHome = localHostName + File.separator + "tfa_home";
		String remoteTFAHome = hostName + File.separator + "tfa_home";
		Properties.getInstance();
		String val = Properties.tfaHome.trim();
		// replaceAll reads its first argument as a regular expression, so a '.' in the host name
		// matches any character.
		val = val.replaceAll(localTFAHome,remoteTFAHome);
		return val;
	}
	
	/**
	 * Maps a tag to a shell command, a file path or a tfactl command line on this node. Unknown
	 * tags give null, which runRootCommand reports as an invalid tag.
	 */
	private String getCommandFromTag(String tag) {
		String command = null;
		Properties.getInstance();
		String localTFAHome = Properties.tfaHome.trim();
		String currTFACtl = localTFAHome + File.separator + "bin" + File.separator + "tfactl";
	
		// A full tfactl path under this node's home is kept up to its first ';', so the text after
		// it is dropped.
		if(tag.startsWith(currTFACtl)) {
			String[] c = tag.split(";");
			command = c[0];
		} else if (tag.equals("removewallet")) {
			command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("cellinv-")) {
			// cellinv-cel01 gives <internalDir>/.cel01.inv. Only the text up to the next hyphen is
			// the cell name, so the same holds for the other hyphenated cell tags.
			String[] s = tag.split("-");
			String cell = s[1];
			command = Properties.internalDir + File.separator + "." + cell + ".inv";
		} else if (tag.startsWith("cellinvxml-")) {
			String[] s = tag.split("-");
			String cell = s[1];
			command = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
		} else if (tag.startsWith("rmcellinv-")) {
			String[] s = tag.split("-");
			String cell = s[1];
			command = "rm -f " + Properties.internalDir + File.separator + "." + cell + ".inv";
		} else if (tag.equals("maketfawallet")) {
			command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("cellnames")) {
			command = Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("cellips")) {
			command = Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("walletfile-")) {
			String[] c = tag.split("-");
			command = Properties.internalDir + File.separator + "tfawallet" + File.separator + c[1];
			
		} else if (tag.startsWith("repofile-")) {
			// repofile-TAG-coll1-FILE-a.zip takes the text after -TAG-, turns each -FILE- into a
			// separator and gives <repository>/coll1/a.zip.
			command = tag.split("-TAG-")[1].replace("-FILE-", File.separator);
			command = RepositoryManager.getInstance().getDirectory() + File.separator + command;	
		} else if (tag.startsWith("ipsfile-")) {
			// ipsfile-...-USER-inc1-FILE-f.zip gives <TFA home>/ext/ips/inc1/f.zip, built the same
			// way as repofile tags.
			command = tag.split("-USER-")[1].replace("-FILE-", File.separator);
			command = localTFAHome + File.separator + "ext" + File.separator + "ips" + File.separator + command;	
		} else if (tag.equals("tfactloratop")) {
			// The trailing space does no harm, because runRootCommand splits the command on runs
			// of whitespace.
			command = currTFACtl + " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			command = currTFACtl + " run ";
		} else if (tag.equals("tfactlips")) {
			command = currTFACtl + " local ips ";
		} else if (tag.equals("server.jks") || tag.equals("client.jks")) {
			// The keystore names map to files directly under the TFA home, and ssl.properties to a
			// file under internalDir.
			command = localTFAHome + File.separator + tag;
		} else if (tag.equals("ssl.properties")) {
			command = Properties.internalDir + File.separator + tag;
		}
		
		Output.print("Command in getCommandFromTag :" + command);
		Output.printTrace("Command in getCommandFromTag :" + command, 3);
		return command;		
		
	}
	
	/**
	 * The same mapping for another node, built from the home that getRemoteTFAHome derives. Only
	 * command tags are known here and file tags give null. run uses it to check a tag before
	 * sending it to that node.
	 */
	private String getCommandFromTag(String hostName, String tag) {
		String command = null;
		if(tag == null)
			return command;
		// A home that is not of the form <host>/tfa_home stays this node's own path, so the check
		// then uses the local layout.
		String remoteTFAHome = getRemoteTFAHome(hostName);
		String currTFACtl = remoteTFAHome + File.separator + "bin" + File.separator + "tfactl";
		
		if(tag.startsWith(currTFACtl)) {
			String[] c = tag.split(";");
			command = c[0];
		} else if (tag.equals("removewallet")) {
			command = "rm -rf " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellips.txt";
		} else if (tag.startsWith("rmcellinv-")) {
			String[] s = tag.split("-");
			String cell = s[1];
			command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "." + cell + ".inv";
		} else if (tag.equals("maketfawallet")) {
			command = "mkdir -p " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("tfactloratop")) {
			command = currTFACtl + " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			command = currTFACtl + " run ";
		} else if (tag.equals("tfactlips")) {
			command = currTFACtl + " local ips ";
		}
		Output.printTrace("Command in getCommandFromTag :" + command, 3);
		return command;		
		
	}

	
	/**
	 * Sends thisHost:action:args to every other stored node and reads each reply only until DONE
	 * or a line starting with success or fail. The status is traced, not relayed; only refused
	 * connections reach the client.
	 */
	private void performActionsInRemoteNodes(String args, PrintWriter outToClient1, String action, String success, String fail) {
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor= null;
	    String trustStore = Properties.trustStore;
		String trustStorePassword = Properties.trustStorePassword;
	    CursorConfig config = new CursorConfig();
	    config.setReadUncommitted(true);
	    try {
	      // The cursor comes straight from the entity store's String-keyed primary index for
	      // TFAHost rather than from getAllEntities.
	      cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null,config);
	      String msg = thisHost + ":" + action.trim() + ":" + args;
	      for (TFAHost host : cursor) {
	    	  targetHost = host.getHostname();
	    	  
	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  outToClient1.println("MessageHandler : Connection refused! "+targetHost);
	          } else {
	        	  outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	        	  outToServer.println(msg);
		          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          		
	          		String serverMsgString;
	          		while ((serverMsgString = inFromServer.readLine()) != null) {
	          			// success and fail are trimmed before the prefix test, so callers may pass
	          			// them with padding.
	          			if(serverMsgString.equals("DONE") || serverMsgString.startsWith(success.trim()) || serverMsgString.startsWith(fail.trim())) {
	          				Output.printTrace("MessageHandler: Status from " + targetHost + " : " + serverMsgString,3);
	          				break;
	          			} 	          			
	          		}
		        inFromServer.close();
		        if (!sslSocket.isClosed())
		        	sslSocket.close();
	          }
	        }
	      }
	    } catch (UnknownHostException e) {
	    	Output.printTrace("MessageHandler : Don't know about host: " + targetHost,1);
	    } catch (IOException e) {
	    	Output.printTrace("MessageHandler : Couldn't get I/O for the connection to Host : " + targetHost,1);
			Output.print("MessageHandler : IOException in performActionsInRemoteNodes");
		} finally {
            try {
                cursor.close();
            } catch (Exception e) {
            	Output.print("MessageHandler : Exception while closing the cursor in performActionsInRemoteNodes");
            }
		}
	}
	
	/**
	 * Exact, case-sensitive membership in the node list as read at call time.
	 */
	public boolean isNodePartOfTFA(String node) {
		boolean partOf = false;
		List hosts = TFAHost.getHostsInTFA();
		if(hosts.contains(node)) {
			partOf = true;
		}
		return partOf;
	}
	
	/**
	 * Works like removeDirectoryInNodes with removesubdirectories, except that unreachable nodes
	 * are reported to the client as 'Connection refused!<host>'. Only this node's status is
	 * returned, and it stays DONE when this node is not listed.
	 */
	private String removeSubDirectoryInNodes(PrintWriter outToClient1, String path, String nodeList) {
		String status = "DONE";
		Output.printTrace("removeSubDirectoryInNodes :"+nodeList,3);
		PrintWriter outToServer = null;
	    BufferedReader inFromServer = null;
	    String targetHost = null;
	    String thisHost = new Host().getHostname().trim();
	    EntityCursor<TFAHost> cursor = null;
	    
	    String trustStore = Properties.trustStore;
	    String trustStorePassword = Properties.trustStorePassword;
		  CursorConfig config = new CursorConfig();
	  		config.setReadUncommitted(true);
	  List targetHostList = new ArrayList();
	  
	    try {
	    	if(nodeList.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,config);
				for (TFAHost host : cursor) {
					targetHost = host.getHostname().trim();
					targetHostList.add(targetHost);
				}	      	
			    } else {
					String hosts[] = nodeList.split(",");
					for(int i=0;i<hosts.length;i++) {
						targetHostList.add(hosts[i].trim());
					}				
				}
	      String msg = thisHost + ":" + "removesubdirectories" + ":" + path;
	      Iterator iter = targetHostList.iterator();
	      while (iter.hasNext()) {
	    	  targetHost = (String)iter.next();

	        if (!(targetHost.equalsIgnoreCase(thisHost))) {
	        	Output.printTrace("Making Socket connection to :" + targetHost,3);
	        	SSLSocket sslSocket = SocketManager.getSecureSocketConnection(targetHost.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
	          if (sslSocket == null) {
	        	  outToClient1.println("Connection refused!"+targetHost);
	        	  continue;
	          }
	          outToServer = new PrintWriter(sslSocket.getOutputStream(), true);
	          outToServer.println(msg);
	          inFromServer = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
	          String fromServer;
	          while ((fromServer = inFromServer.readLine()) != null) {
	          	if(fromServer.equals("DONE") || fromServer.startsWith("SUCCESS") || fromServer.startsWith("FAILED")) {
	          		break;
	          	}
	          }
	          inFromServer.close();

	          if (!sslSocket.isClosed())
	            sslSocket.close();
	        }
	        else {
	        	status = TFADirectoryManager.removeSubDirectories(path,outToClient1);
	        }

	      }


	 } catch (UnknownHostException e) {
	       	Output.printTrace("Don't know about host: " + targetHost,1);
	       } catch (IOException e) {
	    	   
	      	Output.printTrace("Couldn't get I/O for the connection to Host : " + targetHost,1);
	      	Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
	      } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
		}		
		
		
		return status;		
	}

	/**
	 * Writes one line of 22 '!'-separated fields, numbered in the trailing comments. Fields are
	 * identified only by position, so the order must stay as it is.
	 */
	private void printConfig(PrintWriter outToClient1) {
		String thisHost = new Host().getHostname().trim();
		// Field 16 divides the maximum log size by 1024*1024, so 52428800 prints as 50.
		outToClient1.println((Properties.tfaVersion 			//0
								+ "!" + Global.isAllowZips()	//1
								+ "!" + Global.isRtScanOn()		//2
								+ "!" + Global.isOdScanOn() 	//3
								+ "!" + Global.isRtScanRunning()	//4
								+ "!" + Global.isFireZipsInRT()	//5
								+ "!" + Global.isFireZipsInOD()	//6
								+ "!" + Global.isTrimmingOn()	//7
								+ "!" + Global.createSymLinks 	//8
								+ "!" + Global.getInventorytraceLevel()	//9
								+ "!" + Global.getCollectiontraceLevel()//10
								+ "!" + Global.getScantraceLevel()	//11
								+ "!" + Global.getOthertraceLevel()	//12
								+ "!" + RepositoryManager.getInstance().getCurrentSizeMegabytes()		//13
								+ "!" + RepositoryManager.getInstance().getMaxSizeMegabytes()	//14
								+ "!" + thisHost	//15
								+ "!" + Global.getMaxLogSize()/(1024*1024) //16
								+ "!" + Global.getMaxLogCount() //17
								+ "!" + Global.getMaxCoreFileSize()	//18
								+ "!" + Global.getMaxCoreCollectionSize()  //19
								+ "!" + Global.isAutoPurge() //20
								+ "!" + Global.getMinFileAgeToPurge()));			//21
	}
}

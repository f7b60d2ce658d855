/*
 * Serves one socket connection as a Runnable, reading colon-separated text lines of the form
 * host:action:args and sending back short status words. Each line is sent to a handler by a
 * substring match on the whole line, not by the parsed action field. There are three handlers: a
 * liveness probe, a transfer of the SSL properties file and two keystores into the TFA home, and a
 * request that installs a cookie and adds a host through TFAHostManager. File transfers read raw
 * bytes from the same socket stream between text lines, so the peer must wait for each reply
 * before sending more. The socket and its streams are closed when the loop ends, whatever the
 * cause.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class PrivateIPMessageHandler implements Runnable{

	/**
	 * Owned by this handler: run closes it in its finally block, and recieveCertificates reads
	 * file bytes from it in the middle of the conversation.
	 */
	private Socket socket = null;
	
	public PrivateIPMessageHandler(Socket socket) {
		this.socket = socket;
	}
	
	
	
	public void run() {
		
		PrintWriter out = null;
		BufferedReader in = null;
		
		String outputLine;
		// Set to 1 by any handled action and never reset, so once one action has been recognized,
		// later unmatched lines get no reply at all.
		int actionRecognized = 0;
		try {
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String inputLine;
			
			while ((inputLine = in.readLine()) != null) {
				Output.printTrace("Received: Message " + inputLine + " at Server", 3);
				
				String host = null;
                String action = null;
                String actionArgs = null;
                // A line such as h1:recieveFile:10!20!30 yields host h1, action recieveFile and
                // args 10!20!30; an empty line still gives one empty token, so host is never null
                // here.
                String tokens[] = inputLine.split(":");
                
                if (tokens != null && tokens.length > 0) {
                	
                	if (tokens.length > 0) {
                		host = tokens[0];
                	}
                    
                	if (tokens.length > 1) {
                		action = tokens[1];
                	}
                    
                	if (tokens.length > 2) {
                		actionArgs = tokens[2];
                	}
                    
                	if (tokens.length > 3) {
                		// With four or more tokens, the args become everything after the first
                		// occurrence of the action text plus its colon, so h1:addhost:node2:abc
                		// gives node2:abc.
                		actionArgs = inputLine.substring(inputLine.indexOf(tokens[1]) + tokens[1].length() + 1);
                	}
                    
                    Output.printTrace(("Host" + host + " Name : " + action + " Args : " + actionArgs), 3);
                }
                // Branch order matters because each test is a contains check on the whole line, so
                // a line that mentions several action names runs only the first one listed.
                if(inputLine.contains("checkPrivateConnAcceptor"))
                {
                	Output.printTrace("Inside checkPrivateConnAcceptor", 3);
                	out.println("CheckOK");
                	actionRecognized = 1;
                	// The probe ends the conversation, because leaving the loop closes the socket.
                	break;
                }
                else if(inputLine.contains("recieveFile"))
                {
                	LogFile.writeLog("recieveFile from "+host + "actionArgs "+actionArgs);
                	// Only the text before any further colon is used; it holds the three byte
                	// counts separated by '!'. A line with no args field throws here, and the
                	// outer catch then closes the connection.
                	String fileSizeString = actionArgs.split(":")[0];
                	
                	String serverKeyStore=null;
        			String clientKeyStore = null;
        			String sslProperties=null;
        			String [] fNames = new String [3];
        			
                	String tfaHome = Properties.getInstance().tfaHome;
        			serverKeyStore = tfaHome + File.separator +"server.jks";
        			clientKeyStore = tfaHome + File.separator +"client.jks";
        			 sslProperties= tfaHome + File.separator + "internal" +
	            			File.separator + "ssl.properties";
        			
        			fNames[0] = sslProperties;
        			fNames[1] = serverKeyStore;
        			fNames[2] = clientKeyStore;
        			
                	File newFile = new File(sslProperties);
        			// An existing ssl.properties means the files are treated as already installed:
        			// the peer gets EXIST and no bytes are read from the stream.
        			if(newFile.exists())
        			{	out.println("EXIST");
        				continue;
        			}        			
        			else
        			{	out.println("NOTEXIST");
        			}
        			
                	try
                	{	
                		String fileSize[] = fileSizeString.split("!");
        		        //receive the SSL properties and keystore files, sizes separated by '!'
        				for(int i=0; i<fNames.length ; i++)
        				{			
        				    String file = fNames[i];
        				    
                	    	Output.printTrace("Reading from socket input stream of "+ host +  " to " + file + ":" + fileSize[i],1);
             	    	
                	        // Sizes are matched to fNames by position, so the files must arrive as
                	        // ssl.properties, server.jks, client.jks in that order; a size list
                	        // with fewer than three entries ends the transfer through the catch
                	        // below.
                	        recieveCertificates(file, fileSize[i]);
                	        
                	        try {
                				Process proc = Runtime.getRuntime().exec("chmod 700 " + file);
                				proc.waitFor();
                			}
                			catch (Exception e) {
                				e.printStackTrace();
                			}
                	        
                	        // The peer gets one DONE after each file is stored and its mode is
                	        // set.
                	        out.println("DONE");
                	        if(file.contains("ssl.properties"))
                	        	Utilities.updateConfigPropertiesFile("sslKey", "0");
        				}
                	}
                    catch(Exception e)
                    {
                    	Output.print("PrivateIPMessageHandler : Exception in receiving file from ODAVMGuest");
                    	e.printStackTrace();   
                    	// no restart on a file cut short, and the guest is told NOTEXIST when it tries again
                    	newFile.delete();
                    }
                	
                	File newServerKeyStore = new File(serverKeyStore);
					File newClientKeyStore = new File(clientKeyStore);
					File newSslProperties = new File(sslProperties);

					// The restart runs only when all three files are present; it is started
					// through /bin/sh and not waited on, so the loop goes straight back to reading
					// lines.
					if(newServerKeyStore.exists() && newClientKeyStore.exists() && newSslProperties.exists()) {

						
						String tfactl = tfaHome + File.separator +"bin" + File.separator + "tfactl";
						String command = tfactl + " sslrestart ";
						Output.printTrace("Restarting Localhost: " + command, 3);
				        LogFile.writeLog("Restarting Localhost"+ command);
				        String arg[] = {"/bin/sh", "-c", command};
					    Runtime.getRuntime().exec(arg);

					}
					
				    actionRecognized = 1;
                	// Skips the unknown-action branch and waits for the next line.
                	continue;
                }
                else if (inputLine.contains("addhost"))
                {	LogFile.writeLog("actionArgs in addhost: "+actionArgs);
                	// Args must carry newHost:cookie; without a colon no reply is sent and the
                	// recognized flag is left as it was.
                	if(actionArgs.contains(":"))
                	{
	                	String newHost = actionArgs.split(":")[0].trim();
	            		String tfaCookie = actionArgs.split(":")[1].trim();
	            		Output.printTrace("Recieved Cookie", 3);
	            		Output.printTrace("Install TFA Cookie", 3);
	            				            		
	            		// The cookie is stored both in the in-memory properties and in the
	            		// TFACookie index, keyed by this machine's trimmed host name.
	            		Properties.getInstance().setTFACookie(tfaCookie);            		
	            		String key = new Host().getHostname().trim();
	            		TFACookie newCookie = new TFACookie(key);
	            		newCookie.setCookie(tfaCookie);
	            		new TFACookieDA().pIdx.put(newCookie);

	               		  outputLine=TFAHostManager.addHost(newHost,"blah","blah","/blah");

	               		  if(outputLine.equals("SUCCESS"))
	 	            	  {
	               			  LogFile.writeLog("Successfully added host. Closing PrivateConnAcceptor");	
	               			// Clears the static listening flag of PrivateConnAcceptor, but only
	               			// after a successful add.
	               			PrivateConnAcceptor.listening = false;	               			
	 	            	  }
	               		  // Whatever addHost returned, SUCCESS or any other text, is sent back
	               		  // unchanged.
	               		  out.println(outputLine);	            		
	            		  actionRecognized = 1;
                	}            	
                }
                else if(actionRecognized == 0)
                {
                	out.println("Unknown Action received");
                	out.println("FAIL");
                }                          
			}// while
			
		} catch (Exception e) {
			Output.printTrace("PrivateMessageHandler : Exception in running MessageHandler thread", 3);
			e.printStackTrace();
		} finally {
			LogFile.writeLog("PrivateMessageHandler : Closing and Exiting");
			// Streams are closed before the socket; an IOException while closing is only printed.
			try {
				if (out != null) out.close();
				if (in != null) in.close();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies fileSize bytes, parsed as a decimal number, from the socket input stream into file,
	 * overwriting it. For a size of 10000 that arrives as reads of 8192 and 1808 bytes, the total
	 * reaches exactly 10000 and the loop breaks. If the stream ends first, an IOException reports
	 * how many bytes arrived. Any failure is logged and rethrown to run, and the output stream is
	 * closed in every case.
	 */
	private void recieveCertificates(String file, String fileSize) throws IOException
	{
		BufferedOutputStream bos = null;
		try
    	{
	        InputStream is = socket.getInputStream();
	        int bytesRead;
	
	        // receive file
	        byte[] buffer = new byte[8192];
	        
	        FileOutputStream fos = new FileOutputStream(file);
	        bos = new BufferedOutputStream(fos);
	        
	        bytesRead = is.read(buffer);
	        int totalBytes=0;
	        while ((bytesRead != -1) && Long.valueOf(fileSize) > totalBytes) 
	        {
	        	bos.write(buffer, 0, bytesRead);
	        	bos.flush();
	        	totalBytes += bytesRead;
	        	// Stopping at the exact size leaves later bytes on the stream for the next file or
	        	// text line.
	        	if(totalBytes == Long.valueOf(fileSize))
	        	{
	        		break;
	        	}
	            bytesRead = is.read(buffer);
	        }
	        LogFile.writeLog("Total number of bytes written = "+totalBytes);
	        if(totalBytes < Long.valueOf(fileSize))
	        {
	        	throw new IOException("Connection closed after " + totalBytes + " of " + fileSize + " bytes");
	        }
    	}
        catch(Exception e)
        {
        	Output.printTrace("PrivateIPMessageHandler : Exception in receiving file: "+ file +" from ODAVMGuest", 1);
        	e.printStackTrace();
        	throw e;
        }
        finally
        {
        	if(bos != null)
        		bos.close();
        }
	}
}

/*
 * Runs in the background and, once the cluster's nodes are ready, switches the TFA cluster over to
 * SSL keystores. It first waits three minutes, then checks every three minutes for up to 1440
 * minutes. It stops waiting early if server.jks appears under the TFA home, or if every remote
 * node in the TFA host list reports the local build id. If all nodes match, or the wait runs out,
 * and there is still no keystore, it runs tfactl generatecerts. It then tells each remote node
 * about server.jks, client.jks and ssl.properties, starts tfactl sslrestart on each remote node,
 * and restarts the local node last.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class SecureTFA extends Thread{
    /**
     * Snapshot of the cluster's nodes, taken once when the thread is built. isClusterNodesUpgraded
     * compares the live TFA host list against this set on every poll.
     */
    private Set<String> clusterNodes = null;
    /**
     * Set at the top of run. Each elapsed-minute value in run is measured from this time.
     */
    private long startTime;

    
    SecureTFA() {
        // TFAMain never stops this thread: it must not keep the JVM up once TFAMain has ended.
        setDaemon(true);
        // The field starts as null, so this branch runs on every construction and fills the
        // snapshot before run can read it.
        if(this.clusterNodes == null) {
            this.clusterNodes = new AddNodesThread().getClusterNodes();
        }
    }
    public void run() {
        startTime = Calendar.getInstance().getTimeInMillis();
        List<String> hosts = new ArrayList<String>();

        LogFile.writeLog("Cluster Nodes : "+clusterNodes);

        try {
            // The first check happens three minutes (180000 ms) after the thread starts, not at
            // once.
            Thread.sleep(180000);

            boolean secure = false;
            long currentTime;
            long diff;
            String tfaHome = Properties.tfaHome;
            String jksFilePath = tfaHome+"/server.jks";
            File jks = new File(jksFilePath);

            currentTime = Calendar.getInstance().getTimeInMillis();
            // Integer division gives whole minutes. For example, 250000 ms elapsed becomes 4, so
            // the first pass sees a diff of about 3.
            diff = (currentTime - startTime) / (60 * 1000);
            
            Output.printTrace("startTime: "+startTime, 3);
            Output.printTrace("currentTime: "+currentTime, 3);
            Output.printTrace("diff: "+diff, 3);
             
            // Wait up to a day for all cluster nodes to be upgraded, unless keystores already exist
            while (diff < 1440) {
                // The keystore is checked before anything else, so a node that already has
                // server.jks makes no network calls. It then also skips generation, because the
                // test after the loop requires the keystore to be absent.
                if (jks.exists()) {
                    break;
                }
                Output.printTrace("diff: "+diff, 3);
                
                // The host list is refreshed on each pass, so the list used after the loop is the
                // last one read. It stays empty only when the loop exits through the keystore
                // check, and then nothing uses it.
                hosts = TFAHost.getHostsInTFA();
                
                if (isClusterNodesUpgraded()) {
                    //Now all ths nodes upgraded and generate local keystores and copy it to remote nodes.
                    Output.printTrace("All nodes Upgraded", 3);
                    secure = true;
                    break;
                }

                Thread.sleep(3*60*1000);
                currentTime = Calendar.getInstance().getTimeInMillis();
                diff = (currentTime - startTime) / (60 * 1000);
            }


            Output.printTrace("secure: "+secure+" diff: "+diff+" jks.exists(): "+jks.exists(),3);

            // Certificates are generated either once all nodes match or once the 1440-minute limit
            // is reached, even if some nodes never matched. The keystore is checked again here, so
            // a keystore that appeared during the last sleep blocks generation.
            if ((secure || diff >= 1440) && !jks.exists()) {

                try {
                    String jHome = getJavaHome(tfaHome);
                    String tfaCtlPath = tfaHome+File.separator+"bin"+File.separator+"tfactl";
                    // The generatecerts command is built from the tfactl path, the TFA home, the
                    // Java home found by getJavaHome, and a trailing 0. It runs through /bin/sh
                    // -c, so the whole string is parsed by the shell.
                    String generateCertsCommand = tfaCtlPath+" generatecerts "+tfaHome+" "+jHome+" "+0;
                    Output.printTrace("Generate Certificates command: "+generateCertsCommand, 3);

                    LogFile.writeLog("Generating Certificates");
                    // waitFor keeps the copy step from reading keystores that generatecerts has
                    // not written yet. A failed generatecerts ends the task before any node is told
                    // of keystores or restarted.
                    if (Runtime.getRuntime().exec(new String[] {"/bin/sh","-c", generateCertsCommand}).waitFor() != 0) {
                        throw new IOException("Generate Certificates command failed: "+generateCertsCommand);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // The copy step runs only after generatecerts has exited with status 0, so file
                // sizes are read from freshly written files.
                copyKeystoresToRemoteNodes(tfaHome, hosts);
                restartRemoteNodes(tfaHome, hosts);
                // restartRemoteNodes does not wait for the commands it launches. This two-minute
                // pause is the only gap between starting the remote restarts and restarting this
                // node.
                Thread.sleep(2*60*1000);

                String tfaCtlPath = tfaHome+File.separator+"bin"+File.separator+"tfactl";
                String restartTFACommand = tfaCtlPath+" sslrestart ";
                Output.printTrace("Restarting Localhost: "+restartTFACommand, 3);
                LogFile.writeLog("Restarting Localhost");
                // The local restart is launched but not waited on. It is the last step of run.
                Runtime.getRuntime().exec(new String[] {"/bin/sh","-c",restartTFACommand});


            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a Java home to use, trying these in order: a bundled JRE directory under the TFA home,
     * then JAVA_HOME in tfa_setup.txt, then JAVA_HOME in java_install.out under TFA_BASE, and
     * finally tfaHome/bin/java. If an exception occurs, it returns whatever was found so far,
     * which may be null.
     */
    private String getJavaHome(String tfaHome){
        String jHome = null;
        String tfaBase = null;
        try {
            File jre = new File(tfaHome+"/jre1.6.0_18");

            if (jre.exists()) {
                jHome = tfaHome+"/jre1.6.0_18";
            } else {
                File tfaSetup = new File(tfaHome+"/tfa_setup.txt");
                if (tfaSetup.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(tfaHome+File.separator+"tfa_setup.txt"));
                    String line;
                    // The file is read to its end, so if a key appears more than once, the last
                    // occurrence wins. The substring offsets 10 and 9 are the lengths of
                    // "JAVA_HOME=" and "TFA_BASE=".
                    while ((line = br.readLine()) != null) {
                        if (line.startsWith("JAVA_HOME=")) {
                            jHome = line.substring(10);
                        }
                        if (line.startsWith("TFA_BASE=")) {
                            tfaBase = line.substring(9);
                        }
                    }
                    br.close();
                    if (jHome == null) {
                        // TFA_BASE and the hostname are joined with no separator. For example,
                        // TFA_BASE=/u01/tfa/ and host node1 give /u01/tfa/node1/java_install.out.
                        String javaInstallPath = tfaBase+new Host().getHostname().trim()+"/java_install.out";
                        if (new File(javaInstallPath).exists()) {
                            BufferedReader br1 = new BufferedReader(new FileReader(javaInstallPath));
                            String line1;
                            while ((line1 = br1.readLine()) != null) {
                                if (line1.startsWith("JAVA_HOME=")) {
                                    jHome = line1.substring(10);
                                }
                            }
                            br1.close();
                        }
                    }
                }
            }
            if (jHome == null) {
                jHome = tfaHome+"/bin/java";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jHome;
    }
    
    /**
     * For each of the three files, sends each remote host a single line over a fresh SSL
     * connection and then closes it. The line has the form
     * localhost:zipreadyfortransferusingtag:name:size, for example
     * node1:zipreadyfortransferusingtag:server.jks:2048. No reply is read.
     */
    private void copyKeystoresToRemoteNodes(String tfaHome, List<String> hosts)
    {
        String serverJKSPath = tfaHome+"/server.jks";
        String clientJKSPath = tfaHome+"/client.jks";
        String tfaSSL = tfaHome+"/internal/ssl.properties";
        SSLSocket secsocket = null;
        PrintWriter pw = null;
        String remoterequest = null;
        String remoteHost = null;
        // The local name is trimmed so that the case-insensitive match against host-list entries
        // skips this node.
        String host = new Host().getHostname().trim();
        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;


        File[] listOfFiles = new File[3];
        listOfFiles[0] = new File(serverJKSPath);
        listOfFiles[1] = new File(clientJKSPath);
        listOfFiles[2] = new File(tfaSSL);

        for (File file : listOfFiles) {
            for (String nodeName : hosts) {
                try {
                    String tag = file.getName();
                    // File.length returns 0 for a file that does not exist, so a missing file is
                    // still announced, with size 0.
                    long size = file.length();
                    remoterequest = host+":"+"zipreadyfortransferusingtag:"+tag+":"+size;
                    remoteHost = nodeName;
                    if (!remoteHost.equalsIgnoreCase(host)) {
                        Output.printTrace("remoterequest : "+remoterequest, 3);
                        Output.printTrace("Making Socket connection to :"+remoteHost, 3);
                        secsocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), trustStore, trustStorePassword);
                        // A host with no connection is skipped silently, and the loop moves on to
                        // the next host.
                        if (secsocket == null)
                            continue;

                        pw = new PrintWriter(secsocket.getOutputStream(), true);
                        pw.println(remoterequest);

                        if (!secsocket.isClosed()) {
                            secsocket.close();
                        }
                    }
                } catch (UnknownHostException e) {
                    Output.printTrace("Don't know about host: "+remoteHost, 1);
                    e.printStackTrace();
                } catch (IOException e) {
                    Output.printTrace("Couldn't get I/O for the connection to " +
                    "Host : "+remoteHost, 1);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts tfactl sslrestart on each remote host by passing it to the local tfactl
     * executecommand. Every command is launched without waiting, so all the remote restarts run at
     * the same time.
     */
    private void restartRemoteNodes(String tfaHome, List<String> hosts)
    {
        String remoteHost = null;
        String host = new Host().getHostname().trim();

        for(String nodeName : hosts) {
            try {
                remoteHost = nodeName;
                if (!remoteHost.equalsIgnoreCase(host)) {

                    // The remote TFA home is derived by replacing the local hostname in the local
                    // path. For example, /u01/tfa/node1/tfa_home with remote node2 becomes
                    // /u01/tfa/node2/tfa_home. If the path does not contain the hostname, it is
                    // used unchanged.
                    String remoteTfaCtlPath = tfaHome.replace(host, remoteHost)+"/bin/tfactl "+"sslrestart";
                    String tfaCtlPath = tfaHome+File.separator+"bin"+File.separator+"tfactl";
                    // The remote command is wrapped in double quotes so the shell hands it to
                    // executecommand as one argument.
                    String executeCommand = tfaCtlPath+" executecommand "+remoteHost+" "+"\""+remoteTfaCtlPath+"\"";
                    Output.printTrace("Restarting remoteHost: "+executeCommand, 3);
                    LogFile.writeLog("Restarting remoteHost: "+remoteHost);
                    Runtime.getRuntime().exec(new String[] {"/bin/sh","-c", executeCommand});
                }
            } catch (UnknownHostException e) {
                Output.printTrace("Don't know about host: "+remoteHost, 1);
                e.printStackTrace();
            } catch (IOException e) {
                Output.printTrace("Couldn't get I/O for the connection to " +
                "Host : "+remoteHost, 1);
                e.printStackTrace();
            }            
        }
    }

    /**
     * True only if the TFA host set equals the captured cluster set and every remote node answers
     * with the local build id. With no remote hosts in the set, the result stays false.
     */
    private boolean isClusterNodesUpgraded()
    {
        //Get Remote REcords
        List<String> records = TFAHost.getHostsInTFA();

        // Comparing sets ignores order and duplicate entries. Any node added to or missing from
        // the TFA list, compared with the snapshot, makes the result false without contacting any
        // node.
        Set<String> nodes= new HashSet<String>(records);
        LogFile.writeLog("TFA Hosts : "+nodes);
        boolean allNodesUpgraded = false;
        if (this.clusterNodes.equals(nodes)) {
            //Get Local Build Version
            String localBuildId = Properties.getTFABuildID();
            LogFile.writeLog("BuildId : "+localBuildId);
            SSLSocket secsocket = null;
            PrintWriter pw = null;
            String trustStore = Properties.trustStore;
            String trustStorePassword = Properties.trustStorePassword;

            String host = new Host().getHostname().trim();
            for(String recordHost : nodes) {
                String buildId = "";
                String remoterequest = null;
                String remoteHost = recordHost;

                try {
                
                    // Every remote node gets the same request, prefixed with the local hostname.
                    // The local node is never asked and keeps whatever flag value came before it.
                    remoterequest = host+":printbuildversion";
                    if (!recordHost.equalsIgnoreCase(host)) {
                        Output.printTrace("remoterequest : "+remoterequest, 3);
                        Output.printTrace("Making Socket connection to :"+remoteHost, 3);
                        secsocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), trustStore, trustStorePassword);
                        // A node with no connection fails the check like any other I/O failure.
                        if (secsocket == null)
                            throw new IOException("No connection to "+remoteHost);

                        pw = new PrintWriter(secsocket.getOutputStream(), true);
                        
                        pw.println(remoterequest);

                        // The reply is read line by line until DONE or the end of the stream. If
                        // the stream ends without DONE, the last line read is used as the build
                        // id.
                        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(secsocket.getInputStream()));
                        String line = null;
                        
                        // The last line before "DONE" is the remote build id
                        while ((line = bufferedreader.readLine()) != null) {
                            if (line.equals("DONE")) {
                                break;
                            } else {
                                buildId = line;
                            }
                        }

                        bufferedreader.close();

                        if (!secsocket.isClosed()) {
                            secsocket.close();
                        }

                        LogFile.writeLog("Host "+recordHost+" BuildId : "+buildId);
                        LogFile.writeLog("Are localBuildId and remoteBuildId same : "+(buildId.equals(localBuildId)));
                        // Each remote reply overwrites the flag. The break below keeps an earlier
                        // false from being hidden by a later match.
                        if (buildId.equals(localBuildId)) {
                            allNodesUpgraded = true;
                        } else {
                            allNodesUpgraded = false;
                        }
                    }
                } catch (UnknownHostException e) {
                    allNodesUpgraded = false;
                    Output.printTrace("Don't know about host: "+remoteHost, 1);
                } catch (IOException e) {
                    allNodesUpgraded = false;
                    Output.printTrace("Couldn't get I/O for the connection to " +
                    "Host : "+remoteHost, 1);
                } catch (Exception e) {
                    allNodesUpgraded = false;
                    Output.printTrace("Exception in connecting to " +
                    "Host : "+remoteHost, 1);
                } finally {
                    // The socket is closed quietly even after an exception. On passes for the
                    // local node, this closes the socket left from the previous remote node again.
                    IOUtils.closeQuietly(secsocket);
                }

                // Stops at the first remote mismatch or failure, so a true result means every remote
                // node matched.
                if (!allNodesUpgraded && !recordHost.equalsIgnoreCase(host)) {
                   LogFile.writeLog("Host Not Yet Upgraded : "+recordHost);
                   break; 
                }
            }
        }
        // The logged value is the final flag: it is true only if the sets matched and the last
        // remote node checked matched too.
        LogFile.writeLog("isClusterNodesUpgraded :"+allNodesUpgraded);
        return allNodesUpgraded;
    }

}

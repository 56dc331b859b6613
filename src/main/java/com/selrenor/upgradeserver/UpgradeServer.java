/*
 * Runs a one-shot upgrade receiver: it accepts one client on a port and walks a fixed exchange of
 * records over InterProcessCom, where a magic number and a signature must match before the package
 * date, name, version and gzip data are stored in a home directory. It then extracts only the
 * install script with tar, runs it with the package path, relays both commands' standard output to
 * the client, and writes an applied-patch record. run throws one of three error types, which the
 * constructor turns into a matching status record sent with its error flag set, and the home
 * directory is unmounted and deleted afterwards.
 */
package com.selrenor.upgradeserver;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.SignatureData;
import com.selrenor.upgrade.Status;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeFile;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeScriptStatus;
import com.selrenor.upgrade.UpgradeServerStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class UpgradeServer {
   /**
    * The listening and accepted sockets are fields so the constructor can close them after run
    * returns or throws.
    */
   ServerSocket	listener = null;
   Socket	clientSocket = null;
   /**
    * Channel for every record exchanged; created at the start of run and used again by the
    * constructor to send the final status.
    */
   InterProcessCom comm = null;

   /**
    * Runs umount on the path and waits; its exit code is not checked and exceptions are only
    * printed, so cleanup always goes on to the removal.
    */
   void unmount(String home) {
      String umountCmd="umount " + home;

      try {
         Process p = Runtime.getRuntime().exec(umountCmd);
         p.waitFor(); 
      } catch (Exception e) {
         System.out.println(e);
      }
    }

   /**
    * Called from run's finally block, so the received package and extracted script are removed
    * whether the upgrade succeeded or failed.
    */
   void cleanup(String home) {
      String cleanupCmd="rm -fr " + home;

      try {
	 // first the dir is unmounted, then removed 
	 unmount(home);
         Process p = Runtime.getRuntime().exec(cleanupCmd);
         p.waitFor(); 
      } catch (Exception e) {
         System.out.println(e);
      }
    }


    /**
     * Arguments are positional: port, remote host, expected magic number string, lock file path
     * and home directory; fewer than five throw before the try, so cleanup does not run.
     */
    void run(String [] args) throws StatusErr, ServerErr, ScriptErr {
	MagicNumber magicNum;
	StreamRecord version=null;
	StreamRecord name=null;
	StreamRecord sig=null;
	UpgradeFile uFile = new UpgradeFile();
	UpgradeFinished finished = new UpgradeFinished();
	StreamRecord status =null;
	Process process = null;
	byte [] readbuffer = new byte[512];
	int bytesRead = 0;
	BufferedInputStream pStdout = null;
	InputStreamReader pScript = null;
	char [] cBuffer = null;

	String portStr = args[0];
	String remoteHost = args[1];
	String recvMagicNumStr = args[2];
	File lockFile = new File(args[3]);
	String homeDir = args[4];

	try {
	    comm = new InterProcessCom();
	    listener = new ServerSocket(Integer.parseInt(portStr));

	    // create the lockfile
	    try {
	        // A lock file that cannot be created is only logged; the server still accepts a
	        // connection.
	        lockFile.createNewFile();
	    } catch (Exception e) {
	        System.out.println("createNewFile threw:"+e);
	    }
	    
	    clientSocket = listener.accept();
	    comm.setSocket(clientSocket);

	    // receive magic number
	    magicNum = (MagicNumber)comm.receive();
	    // The magic number is compared by its string form against the third argument; a mismatch
	    // raises StatusErr before anything else is read.
	    if (!recvMagicNumStr.equals(magicNum.toString())) {
		System.out.print("magic number:" + magicNum.toString());
		System.out.println(" expected:" + recvMagicNumStr);
		throw new StatusErr("the upgrade package magic number is invalid.");
	    }

	    status = new Status("OK");
	    comm.send(status);

	    // receive package date
	    uFile.receiveDate(comm);

	    // receive package signature
	    sig = uFile.receiveSignature(comm);

	    // The signature must equal SignatureData's value exactly, again compared as strings.
	    if (!sig.toString().equals(SignatureData.getSignature())) {
		System.out.print("signature:" + sig.toString());
		System.out.println(" expected:" + SignatureData.getSignature());
		throw new StatusErr("the upgrade package signature is invalid.");
	    }

	    // receive patch name
	    name = uFile.receiveName(comm);
	    System.out.println("patch name:" + name.toString());

	    // receive patch version
	    version = uFile.receiveVersion(comm);
	    System.out.println("version:" + version.toString());

	    // receive patch data
	    String upgradeFile = homeDir + "/upgrade.gz";
	    // The data lands in upgrade.gz inside the home directory, which both the tar and install
	    // steps later read.
	    uFile.receiveData(upgradeFile, comm);

	    // send OK to indicate patch is about to be contents extracted/executed
	    status = new Status("OK");
	    // Progress sends like this are best-effort: a failed send is printed and the upgrade
	    // continues.
	    try {
		comm.send(status);
	    } catch (Exception e) { 
		System.out.println(e.toString());
	    }

	    // check for a gz file
	    FileInputStream inStream = new FileInputStream(upgradeFile);
	    int ch1 = inStream.read();
	    int ch2 = inStream.read();
	    inStream.close();
	    // The first two bytes must be the gzip magic bytes 0x1f 0x8b; a file shorter than two
	    // bytes yields -1 from read and fails the same check.
	    if (0x1f != ch1 || 0x8b != ch2) {
	        throw new ServerErr("upgrade data must be gzip data");
	    }

	    StreamRecord extractRecord = new UpgradeServerStatus("extracting "+name+" ...");
	    try {
		comm.send(extractRecord);
	    } catch (Exception e) { 
		System.out.println(e.toString());
	    }

	    // send an error back if tar fails
	    String tarCmd ="tar -C " + homeDir + 
		" -xzf " + upgradeFile +
		" ./install ";
	    // Only the install member is extracted; Runtime.exec splits the command on whitespace, so
	    // the home directory path must not contain spaces.
	    process = Runtime.getRuntime().exec(tarCmd);
	    pStdout = new BufferedInputStream(process.getInputStream());
	    // Each chunk of tar's standard output, up to 512 bytes, replaces the data of the same
	    // extracting record and is sent; the loop ends at end of stream, before waitFor collects
	    // the exit code.
	    while ((bytesRead = pStdout.read(readbuffer, 0, readbuffer.length)) >= 0) {
		String outputStr = new String(readbuffer, 0, bytesRead);
		extractRecord.setData(outputStr);
		try {
		    comm.send(extractRecord);
		} catch (Exception e) { 
		    System.out.println(e.toString());
		}
	    }

	    process.waitFor();
	    if (0 != process.exitValue()) {
		String msg = "tar failed with exit code " + process.exitValue();
		throw new ServerErr(msg);
	    }

	    // tell client launching script
	    StreamRecord startRecord = new UpgradeServerStatus("starting "+name+" ...");
	    try {
		comm.send(startRecord);
	    } catch (Exception e) { 
		System.out.println(e.toString());
	    }

	    // reject install scripts from backups created before 6.6.00
	    String installScript = homeDir + "/install";
	    try {
		File file = new File(installScript);
		// An empty script makes read return 0 or -1 and raises ScriptErr, while a missing one
		// throws from FileReader and becomes the cannot-be-read ScriptErr below.
		int size = (int)file.length();
		cBuffer  = new char[ size + 1];
		pScript = new FileReader( file );

		int n = pScript.read( cBuffer, 0, size );
		if (n <= 0)
		    throw new ScriptErr("ERROR: backup file " + 
			installScript + " is empty");
		String script = new String(cBuffer);

		// Both marker strings must appear for the script to be rejected; either one alone is
		// accepted.
		if (script.indexOf("The config restore install script") > -1 &&
		    script.indexOf("07232002 - dek - created.") > -1
		) {
		    throw new ScriptErr("ERROR: backup file incompatible, it was created prior to 6.6.00");
		}
	    } catch( IOException ex ) {
		System.out.println(ex.toString());
		String msg = "ERROR: backup file " + installScript + " cannot be read";
		throw new ScriptErr(msg);
	    } finally {
		if (null != pScript)
		    pScript.close();
		pScript = null;
	    }

	    // send an error back if install fails
	    String installCmd = installScript + " " + upgradeFile;
	    // The script gets the package path as its only argument and its standard error is
	    // discarded; splitting on single spaces again requires space-free paths.
	    process = new ProcessBuilder(installCmd.split(" ")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	    pStdout = new BufferedInputStream(process.getInputStream());

	    StreamRecord upStatus = new UpgradeScriptStatus();
	    while ((bytesRead = pStdout.read(readbuffer, 0, readbuffer.length)) >= 0) {
	        String outputStr = new String(readbuffer, 0, bytesRead);
		upStatus.setData(outputStr);
		try {
		    comm.send(upStatus);
		} catch (Exception e) { 
		    System.out.println(e.toString());
		}
	    }

	    process.waitFor();
	    pStdout.close();
	    // A non-zero exit from the script becomes a ScriptErr, so no patch record is written.
	    if (0 != process.exitValue()) {
		String msg = "The upgrade program returned error code " + process.exitValue() + ".";
		throw new ScriptErr(msg);
	    }

	    // create patch dir if it does not exist
	    File patchDir = new File("/etc/lefthand/patches");
	    // mkdir's result is ignored, so an existing directory is fine; if a parent is missing, the
	    // later write fails and surfaces as a ServerErr.
	    patchDir.mkdir();

	    uFile.setAppliedOK(true);
	    uFile.setDateApplied();
	    // For a package named base with version 2, the record is written to base.2 in the patches
	    // directory.
	    String patchFileName = "/etc/lefthand/patches/" + name + "." + version;
	    uFile.write(patchFileName);

	    // setup the record
	    finished.setData(name + " complete");
	    try {
		comm.send(finished);
	    } catch (Exception e) { 
		System.out.println(e.toString());
	    }
	} catch (StatusErr | ServerErr | ScriptErr e) {
	    throw e;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new ServerErr(e.toString());
	} finally {
	    cleanup(homeDir);
	}
    }

    /**
     * All work happens here: StatusErr maps to a Status, ServerErr to an UpgradeServerStatus and
     * ScriptErr to an UpgradeScriptStatus, each carrying the error message.
     */
    UpgradeServer(String [] args) {
	Status record = new Status();

	try {
	    run(args);
	} catch (StatusErr e) {
	    System.err.println("StatusErr.getMessage():" + e.getMessage());
	    record = new Status(e.getMessage());
	} catch (ServerErr e) {
	    System.err.println("ServerErr.getMessage():" + e.getMessage());
	    record = new UpgradeServerStatus(e.getMessage());
	} catch (ScriptErr e) {
	    System.err.println("ScriptErr.getMessage():" + e.getMessage());
	    record = new UpgradeScriptStatus(e.getMessage());
	} catch (Exception e) {
	    System.err.println("UnknownException.getMessage():" + e.getMessage());
	} finally {
	    // The record picked above, or the default Status when no typed error was caught, is
	    // flagged as an error and sent, then the sockets are closed; any failure in this block is
	    // ignored.
	    record.setError(true);
	    try {
		comm.send(record);

                //
                // close the listener sockets
                //
                if (null != clientSocket)
		    clientSocket.close();
                if (null != listener)
		    listener.close();
	    } catch (Exception ex) {
	    }
	}
    }

    /**
     * main only constructs the server, since the constructor runs the whole exchange.
     */
    public static void main(String [] args) {
	new UpgradeServer(args);
    }
}

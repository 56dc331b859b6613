/*
 * Runs UpgradeServer in a thread over real sockets and files, with the test playing the client
 * side of its protocol. Each upgrade call starts a fresh server, sends the magic number and then,
 * unless that is refused, the package records, collecting replies until a finish or error record.
 * pack builds real packages with the tar command.
 */
package com.selrenor.upgradeserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.Signature;
import com.selrenor.upgrade.SignatureData;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeDate;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeName;
import com.selrenor.upgrade.UpgradeScriptStatus;
import com.selrenor.upgrade.Version;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeServerTest {
	static final String MAGIC = "4711";
	static final String GOOD = SignatureData.getSignature();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File home;

	// a tar.gz holding ./install with this script
	byte [] pack(String script) throws Exception {
		File dir = tmp.newFolder();
		File install = new File(dir, "install");
		Files.writeString(install.toPath(), script);
		install.setExecutable(true);
		File pkg = new File(tmp.getRoot(), dir.getName() + ".tar.gz");
		// Puts ./install at the archive's top level; waitFor makes sure tar is done before its
		// output is read.
		new ProcessBuilder("tar", "-C", dir.getPath(), "-czf", pkg.getPath(), "./install").start().waitFor();
		return Files.readAllBytes(pkg.toPath());
	}

	// runs a server and sends it a package; returns the records it sends back until it finishes or fails
	List<StreamRecord> upgrade(String magic, String signature, byte [] data) throws Exception {
		File dir = tmp.newFolder();
		File lock = new File(dir, "lock");
		home = new File(dir, "home");
		home.mkdir();
		int port;
		// Port 0 lets the system pick a free port; closing releases it for the server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String [] args = {"" + port, "localhost", MAGIC, lock.getPath(), home.getPath()};
		Thread server = new Thread(() -> new UpgradeServer(args));
		server.start();
		// Polls every 10 ms until the lock file exists, which the test takes as the sign that the
		// server is listening.
		while (!lock.exists())
			Thread.sleep(10);

		InterProcessCom comm = new InterProcessCom();
		comm.setSocket(new Socket("localhost", port));
		comm.send(new MagicNumber(magic));
		List<StreamRecord> records = new ArrayList<>();
		StreamRecord record = comm.receive();
		records.add(record);
		// An error reply to the magic number ends the exchange, with just that record returned.
		if (!record.isError()) {
			comm.send(new UpgradeDate("today"));
			comm.send(new Signature(signature));
			comm.send(new UpgradeName("testpatch"));
			comm.send(new Version("1.0"));
			comm.send(new StreamRecord(data));
			do {
				record = comm.receive();
				records.add(record);
			} while (!(record instanceof UpgradeFinished) && !record.isError());
		}
		// Joining makes the server's cleanup finish before the caller checks home.
		server.join();
		return records;
	}

	String error(List<StreamRecord> records) {
		StreamRecord last = records.get(records.size() - 1);
		assertTrue(last.isError());
		return last.toString();
	}

	@Test(timeout = 30000)
	public void installsAGoodPackage() throws Exception {
		// The server is expected to leave a record at patches/<name>.<version>, so any stale one
		// is deleted first; this needs write access to /etc.
		new File("/etc/lefthand").mkdir();
		File patch = new File("/etc/lefthand/patches/testpatch.1.0");
		patch.delete();
		// 100000 bytes on stderr exceed a usual pipe buffer, so the run finishes within the
		// timeout only if stderr is drained while the script runs.
		List<StreamRecord> records = upgrade(MAGIC, GOOD, pack("#!/bin/sh\necho one\nhead -c 100000 /dev/zero >&2\nsleep 0.2\necho two\n"));
		String output = "";
		for (StreamRecord record : records) {
			assertFalse(record.isError());
			if (record instanceof UpgradeScriptStatus)
				output += record;
		}
		// Shows that the stderr bytes reach no UpgradeScriptStatus record.
		assertEquals("one\ntwo\n", output);
		StreamRecord last = records.get(records.size() - 1);
		assertTrue(last instanceof UpgradeFinished);
		assertEquals("testpatch complete", last.toString());
		assertTrue(patch.exists());
		assertFalse(home.exists());
	}

	@Test
	public void reportsEachFailureAsAnErrorRecord() throws Exception {
		byte [] good = pack("#!/bin/sh\necho one\n");
		// Cases in order: wrong magic number, forged signature, non-gzip data, script exit code 3,
		// and a config restore script.
		assertTrue(error(upgrade("1234", GOOD, good)).contains("magic number is invalid"));
		assertTrue(error(upgrade(MAGIC, "forged", good)).contains("signature is invalid"));
		assertTrue(error(upgrade(MAGIC, GOOD, "not gzip".getBytes())).contains("must be gzip data"));
		assertTrue(error(upgrade(MAGIC, GOOD, pack("#!/bin/sh\nexit 3\n"))).contains("returned error code 3"));
		String backup = "#!/bin/sh\n# The config restore install script\n# 07232002 - dek - created.\n";
		assertTrue(error(upgrade(MAGIC, GOOD, pack(backup))).contains("prior to 6.6.00"));
	}
}

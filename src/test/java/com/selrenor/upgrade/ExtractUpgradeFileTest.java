/*
 * Builds a package file by hand, with serialized header records followed by raw gzip bytes. It
 * runs extractUpgradeFile.main with input and output paths, then checks that the output holds
 * exactly the gzip bytes, still compressed.
 */
package com.selrenor.upgrade;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractUpgradeFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsExactlyTheGzipData() throws Exception {
		byte [] raw = new byte[5000];
		// Seed 1 makes the payload identical on every run.
		new Random(1).nextBytes(raw);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(gz)) {
			zip.write(raw);
		}
		byte [] data = gz.toByteArray();
		File in = tmp.newFile();
		File out = tmp.newFile();
		try (FileOutputStream file = new FileOutputStream(in)) {
			ObjectOutputStream obj = new ObjectOutputStream(file);
			obj.writeObject(new Version("1.0"));
			obj.writeObject(new UpgradeDate("today"));
			obj.writeObject(new Signature(SignatureData.getSignature()));
			obj.writeObject(new UpgradeName("patch"));
			obj.writeObject(new UpgradeDescription("a patch"));
			// This is the compressed length, data.length, not 5000; it tells the reader how many
			// raw bytes follow the header.
			obj.writeObject(Long.valueOf(data.length));
			// ObjectOutputStream buffers its output, so without this flush the header could reach
			// the file after the raw bytes written directly to it.
			obj.flush();
			file.write(data);
		}
		extractUpgradeFile.main(new String [] {in.getPath(), out.getPath()});
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}
}

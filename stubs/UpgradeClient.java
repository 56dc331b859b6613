/*
 * Stand-in for the console that builds upgrade packages and sends them to
 * the upgrade server; that console is not part of this project.
 * Run as: java -cp target/classes stubs/UpgradeClient.java ...
 */
import com.selrenor.upgrade.InterProcessCom;
import com.selrenor.upgrade.MagicNumber;
import com.selrenor.upgrade.Signature;
import com.selrenor.upgrade.SignatureData;
import com.selrenor.upgrade.StreamRecord;
import com.selrenor.upgrade.UpgradeDate;
import com.selrenor.upgrade.UpgradeDescription;
import com.selrenor.upgrade.UpgradeFinished;
import com.selrenor.upgrade.UpgradeName;
import com.selrenor.upgrade.Version;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

public class UpgradeClient {
	public static void main(String [] args) throws Exception {
		if (args.length == 6 && args[0].equals("pack")) {
			byte [] data = Files.readAllBytes(Path.of(args[1]));
			try (FileOutputStream file = new FileOutputStream(args[5])) {
				ObjectOutputStream out = new ObjectOutputStream(file);
				out.writeObject(new Version(args[3]));
				out.writeObject(new UpgradeDate(new Date().toString()));
				out.writeObject(new Signature(SignatureData.getSignature()));
				out.writeObject(new UpgradeName(args[2]));
				out.writeObject(new UpgradeDescription(args[4]));
				out.writeObject(Long.valueOf(data.length));
				out.flush();
				file.write(data);
			}
		} else if (args.length == 5 && args[0].equals("send")) {
			FileInputStream file = new FileInputStream(args[4]);
			ObjectInputStream in = new ObjectInputStream(file);
			StreamRecord version = (Version)in.readObject();
			StreamRecord date = (UpgradeDate)in.readObject();
			StreamRecord signature = (Signature)in.readObject();
			StreamRecord name = (UpgradeName)in.readObject();
			in.readObject();
			Long dataSize = (Long)in.readObject();
			byte [] data = file.readNBytes(dataSize.intValue());

			InterProcessCom comm = new InterProcessCom();
			comm.setSocket(new Socket(args[1], Integer.parseInt(args[2])));
			comm.send(new MagicNumber(args[3]));
			StreamRecord record = print(comm.receive());
			if (!record.isError()) {
				comm.send(date);
				comm.send(signature);
				comm.send(name);
				comm.send(version);
				comm.send(new StreamRecord(data));
				do {
					record = print(comm.receive());
				} while (!(record instanceof UpgradeFinished) && !record.isError());
			}
			System.exit(record.isError() ? 1 : 0);
		} else {
			System.err.println("usage: UpgradeClient pack <tar.gz> <name> <version> <description> <upgrade file>");
			System.err.println("       UpgradeClient send <host> <port> <magic number> <upgrade file>");
			System.exit(2);
		}
	}

	static StreamRecord print(StreamRecord record) {
		System.out.println(record.getClass().getSimpleName() + (record.isError() ? " (error): " : ": ")
			+ record.toString().stripTrailing());
		return record;
	}
}

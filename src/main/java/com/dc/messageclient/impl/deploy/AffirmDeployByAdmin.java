/*
 * Works out how a client connection reaches its server by sending an admin command that carries
 * the path of a file holding this JVM's agent id, then comparing the ids in the reply. The result
 * is MEM if the JVM ids match, otherwise VMEM if the ids in the body match, and NETWORK in every
 * other case. Results are kept per server address in a map shared through the single static
 * instance, so a stored answer is reused by every later caller.
 */
package com.dc.messageclient.impl.deploy;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.interfaces.Connection;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过管理命令确认client和server的部署方式，结果按服务器地址缓存。
 */
public class AffirmDeployByAdmin implements IAffirmDeployMode {

	private static MyLog log = MyLogHelper.getFactory().getLog(AffirmDeployByAdmin.class);

	private Map<URI, DeployMode> modes = new ConcurrentHashMap<URI, DeployMode>();

	private static IAffirmDeployMode affirm = new AffirmDeployByAdmin();

	public static IAffirmDeployMode getInstance() {
		return affirm;
	}

	@Override
	public DeployMode getDeployMode(Connection conn) throws IOException, ServerException {

		URI serverAddress = conn.getServerAddress();
		// Results are cached per server address in a concurrent map, so the unlocked read is
		// safe. The check is repeated under the lock so concurrent callers send the admin command
		// only once.
		if (modes.get(serverAddress) == null) {
			synchronized (DeployMode.class) {
				DeployMode mode = modes.get(serverAddress);
				if (mode == null) {
					Command rc = sendCommand((ConnectionImpl) conn);
					// A null result comes from a missing agent id or a null reply. It falls back
					// to NETWORK without being stored, so the next call sends the command again.
					if (rc == null) {
						return DeployMode.NETWORK;
					}
					AffirmDeployCommand rrc = (AffirmDeployCommand) rc;
					// The same-JVM check runs before the shared-memory check, so MEM is chosen
					// when both ids match the local one.
					if (inOneJVM(rrc)) {
						mode = DeployMode.MEM;
					} else if (isMEMShare(rrc)) {
						mode = DeployMode.VMEM;
					} else {
						mode = DeployMode.NETWORK;
					}
					if (log.isDebugEnabled()) {
						log.debug("the deploymode is:" + mode);
					}
					modes.put(serverAddress, mode);
				}
			}
		}
		return modes.get(serverAddress);

	}

	private boolean inOneJVM(AffirmDeployCommand cmd) throws IOException {
		boolean isOneJVM = false;
		String momjvmid = cmd.getJVMID();
		String localJVMID = String.valueOf(JVMAgent.getID());
		// The server's id string is compared, ignoring case, with the local agent id written in
		// decimal.
		if (momjvmid.equalsIgnoreCase(localJVMID)) {
			isOneJVM = true;
		}
		return isOneJVM;
	}

	private boolean isMEMShare(AffirmDeployCommand cmd) throws IOException {
		boolean isShareMEM = false;
		byte[] seq = (byte[]) cmd.getBody();
		if (seq != null && seq.length > 0) {
			// The body is decoded with the same converter that wrote the id into the file; an
			// absent or empty body means no sharing.
			long momvmid = IntByteConvertor.bytes2Long(seq);
			if (momvmid == JVMAgent.getID()) {
				isShareMEM = true;
			}
		}
		return isShareMEM;
	}

	private Command sendCommand(ConnectionImpl mc) throws IOException {
		AffirmDeployCommand cmd = new AffirmDeployCommand("affirmdeploymode");
		// The file is named mm and sits in the working directory. Any old copy is removed before
		// the id check, so a previous id is gone even when no command is sent.
		String mpf = System.getProperty("user.dir") + File.separator + "mm";
		File file = new File(mpf);
		if (file.exists()) {
			file.delete();
		}
		// getid
		long id = JVMAgent.getID();
		// -1 is the agent's starting value and stays unchanged when premain never ran, so there is
		// no id to share.
		if (id == -1L) {
			return null;
		}

		// write the local jvm id to the file whose path is sent to the server
		FileOutputStream fout = new FileOutputStream(file);
		fout.write(IntByteConvertor.long2Bytes(id));
		fout.flush();
		fout.close();

		cmd.setMpf(mpf);

		return mc.send(cmd);
	}
}

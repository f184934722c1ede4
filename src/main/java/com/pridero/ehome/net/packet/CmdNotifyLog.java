/*
 * Parses the notification push reply (command 206) into HTML notices and alarm logs, plus the id
 * the next message is expected to carry. Sending writes no bytes. processResult reads a header
 * holding the first id and a record count, then reads each record according to its type. Types
 * other than 3 and 4 carry a length-prefixed HTML page, whose title and body are cut out. Type 3
 * carries a batch of alarm logs, and type 4 is read no further than its 6-byte prefix. Results go
 * into the shared data Bundle, and the handler field is switched to ReconnectHandler.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * CMD_NOTIFY
 * 
 */
public class CmdNotifyLog extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		// No request body is built; clearing errNo is the only effect, so the caller always sees
		// success.
		errNo = 0;
		return errNo;

	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 206)
			throw new DsProtocolException("response CMD_NOTIFY error.");
		int frID = dataIn.readInt();
		int count = dataIn.readUnsignedByte();

		// 新消息的ID
		int expect_id = frID + count; 

		// Skips the three bytes after the one-byte count, so the record header spans 4 + 1 + 3 = 8
		// bytes.
		dataIn.skip(3);

		ArrayList<DsProtocol.NotifyLog> notify_logs = new ArrayList<DsProtocol.NotifyLog>();
		ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();

		// Set before any record is parsed, so the handler is switched even when a later read
		// throws.
		handler = ReconnectHandler;

		for (int i = 0; i < count; i++) {
			DsProtocol.NotifyLog notify_log = proto.newNotifyLog();
			notify_log.type = dataIn.readUnsignedShort();
			// Every record starts with a 2-byte type followed by 4 skipped bytes, whatever branch
			// follows.
			dataIn.skip(4);
			if (notify_log.type != 3 && notify_log.type != 4) {
				
				notify_log.time = dataIn.readInt();

				// Ids follow the record index, so types 3 and 4 still use up an id slot. With frID
				// 100 and count 3, the records get ids 100, 101 and 102, and expect_id is 103.
				notify_log.id = frID + i;

				notify_log.m_sn = dispatchServer.serialNumber;

				int len = dataIn.readInt();
				// Bounding len by the whole parameter length rejects negative or oversized lengths
				// before the buffer is allocated.
				if (len < 0 || len > paramlen)
					throw new DsProtocolException("response CMD_NOTIFY error.");
				byte[] content = new byte[len];
				dataIn.read(content);

				String html = new String(content);
				notify_log.html_count = html;
				// The +7 skips the "<title>" tag itself. A page missing either tag gets the fixed
				// fallback title set below.
				int start = html.indexOf("<title>");
				int end = html.indexOf("</title>");
				if (start != -1 && end != -1) {
					String title = html.substring(start + 7, end);
					// The announcement word in a title is swapped for a type-specific label for
					// types 0, 1 and 2; any other type keeps the title unchanged.
					if (title.contains("公告")) {
						switch (notify_log.type) {
						case 0:
							notify_log.title = title.replace("公告", "紧急通知");
							break;
						case 1:
							notify_log.title = title.replace("公告", "公告信息");
							break;
						case 2:
							notify_log.title = title.replace("公告", "广告消息");
							break;
						default:
							notify_log.title = title;
							break;
						}

					} else {
						notify_log.title = title;
					}
				} else {
					notify_log.title = "未命名";
				}
				// The last body pair in the page is used, and +6 skips "<body>". Without both
				// tags, content stays at whatever newAlarmLog's counterpart newNotifyLog left.
				start = html.lastIndexOf("<body>");
				end = html.lastIndexOf("</body>");
				if (start != -1 && end != -1) {
					notify_log.content = html.substring(start + 6, end);
				}
				notify_logs.add(notify_log);
			} else {
				if (notify_log.type == 3) {
					// Layout of a type 3 record: 2 skipped bytes, a 16-bit log count, then a
					// 32-bit error. A nonzero error aborts the whole packet and leaves it in
					// errNo.
					dataIn.skip(2);
					int alarm_log = dataIn.readUnsignedShort();
					int err = dataIn.readInt();
					// 读取命令执行结果
					if (err != 0) {
						errNo = err;
						throw new DsProtocolException("response command error.");
					}
					for (int j = 0; j < alarm_log; j++) {
						// Each alarm log has 24 fixed bytes (three ints, four shorts, four bytes),
						// followed by name_length name bytes and msg_length message bytes.
						DsProtocol.AlarmLog log = proto.newAlarmLog();
						log.uuid = dataIn.readInt();
						log.alarm_create_time = dataIn.readInt();
						log.log_time = dataIn.readInt();
						log.log_last_time = dataIn.readUnsignedShort();
						log.alarm_type = dataIn.readUnsignedShort();
						log.alarm_factoryid = dataIn.readUnsignedShort();
						log.local_id = dataIn.readUnsignedShort();
						log.has_video = dataIn.readUnsignedByte();
						int name_length = dataIn.readUnsignedByte();
						int msg_length = dataIn.readUnsignedByte();
						dataIn.skip(1);
						byte[] name_byte = new byte[name_length];
						dataIn.read(name_byte, 0, name_length);
						// Forcing the final name byte to NUL makes the scan stop inside the
						// buffer, so at most name_length - 1 bytes are kept. The message is not
						// clamped this way and may use its full length.
						if (name_byte.length > 0)
							name_byte[name_byte.length - 1] = '\0';
						int nameLen = 0;
						for (nameLen = 0; nameLen < name_byte.length; nameLen++) {
							if (name_byte[nameLen] == '\0') {
								break;
							}
						}
						log.alarm_name = new String(name_byte, 0, nameLen, "UTF-8");

						byte[] msg_byte = new byte[msg_length];
						dataIn.read(msg_byte, 0, msg_length);
						nameLen = 0;
						for (nameLen = 0; nameLen < msg_byte.length; nameLen++) {
							if (msg_byte[nameLen] == '\0') {
								break;
							}
						}
						log.alarm_msg = new String(msg_byte, 0, nameLen, "UTF-8");
						Logs.add(log);
					}

				} else {
					int type = notify_log.type;
				}
			}
		}
		// Both values are stored even when count is 0 or every record is skipped.
		data.putInt("expect_id", expect_id);
		data.putLong("center_sn", sn);
		// Each non-empty list is stored under its own key, so a batch may carry both.
		if (notify_logs.size() > 0) {
			data.putSerializable("NotifyLog", notify_logs);
		}
		if(Logs.size()>0) {
			data.putSerializable("Logs", Logs);
		}
		Log.v("PROTO:(CMD_NOTIFY) OK");
	}

}

package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the names and descriptions the central gives to direct links, in memory, keyed by the
 * legacy addresses of sender and receiver.
 */
public final class LinkUtil {

	private static final Map<String, LinkEntry> links = new ConcurrentHashMap<String, LinkEntry>();

	private LinkUtil() {
	}

	/** sets name and description of the link from sender to receiver (null is kept as "") */
	public static void setLinkInfo(String sender, String receiver, String name, String description) {
		links.put(key(sender, receiver), new LinkEntry(sender, receiver, name == null ? "" : name,
				description == null ? "" : description));
	}

	/** name and description of the link, both empty when none were set */
	public static LinkShortInfo getLinkInfo(String sender, String receiver) {
		LinkEntry entry = links.get(key(sender, receiver));
		LinkShortInfo info = new LinkShortInfo();
		info.setName(entry == null ? "" : entry.name);
		info.setDescription(entry == null ? "" : entry.description);
		return info;
	}

	/** forgets the info of every link whose sender or receiver address contains the device id */
	public static void removeAllLinkInfo(String deviceId) {
		if (deviceId == null || deviceId.isEmpty())
			return;
		for (Iterator<LinkEntry> it = links.values().iterator(); it.hasNext();) {
			LinkEntry entry = it.next();
			if (entry.sender.contains(deviceId) || entry.receiver.contains(deviceId))
				it.remove();
		}
	}

	private static String key(String sender, String receiver) {
		return String.valueOf(sender) + "\n" + String.valueOf(receiver);
	}

	private static final class LinkEntry {
		final String sender;
		final String receiver;
		final String name;
		final String description;

		LinkEntry(String sender, String receiver, String name, String description) {
			this.sender = String.valueOf(sender);
			this.receiver = String.valueOf(receiver);
			this.name = name;
			this.description = description;
		}
	}
}

package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps in memory the names and descriptions the central gives to direct links.
 */
public final class LinkUtil {

	/** name and description by sender and receiver */
	private static final Map<List<String>, String[]> links = new ConcurrentHashMap<List<String>, String[]>();

	private LinkUtil() {
	}

	/** sets name and description of the link from sender to receiver (null is kept as "") */
	public static void setLinkInfo(String sender, String receiver, String name, String description) {
		links.put(key(sender, receiver), new String[] { name == null ? "" : name, description == null ? "" : description });
	}

	/** name and description of the link, both empty when none were set */
	public static LinkShortInfo getLinkInfo(String sender, String receiver) {
		String[] entry = links.getOrDefault(key(sender, receiver), new String[] { "", "" });
		LinkShortInfo info = new LinkShortInfo();
		info.setName(entry[0]);
		info.setDescription(entry[1]);
		return info;
	}

	/** forgets the links whose sender or receiver address contains the device id */
	public static void removeAllLinkInfo(String deviceId) {
		if (deviceId != null && !deviceId.isEmpty())
			links.keySet().removeIf(key -> key.get(0).contains(deviceId) || key.get(1).contains(deviceId));
	}

	private static List<String> key(String sender, String receiver) {
		return Arrays.asList(String.valueOf(sender), String.valueOf(receiver));
	}
}

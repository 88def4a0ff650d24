package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.LinkShortInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the names and descriptions the central gives to direct links, in memory and, once a file
 * is set, in that file (one line "sender receiver=name TAB description").
 */
public final class LinkUtil {

	/** name and description by sender and receiver */
	private static final Map<List<String>, String[]> links = new ConcurrentHashMap<List<String>, String[]>();

	private static File file;

	private LinkUtil() {
	}

	/**
	 * Reads the link names kept in the file, which from now on keeps every change.
	 */
	public static synchronized void setFile(String fileName) {
		file = new File(fileName);
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stored.load(in);
		} catch (IOException e) {
			// no names kept yet
		}
		for (String key : stored.stringPropertyNames()) {
			String[] link = key.split(" ", 2);
			String[] info = stored.getProperty(key).split("\t", -1);
			links.put(key(link[0], link[1]), new String[] { info[0], info.length > 1 ? info[1] : "" });
		}
	}

	private static synchronized void save() {
		if (file == null) {
			return;
		}
		Properties stored = new Properties();
		for (Map.Entry<List<String>, String[]> link : links.entrySet()) {
			stored.setProperty(link.getKey().get(0) + " " + link.getKey().get(1), link.getValue()[0] + "\t" + link.getValue()[1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			stored.store(out, "link names");
		} catch (IOException e) {
			// the names stay in memory
		}
	}

	/** sets name and description of the link from sender to receiver (null is kept as "") */
	public static void setLinkInfo(String sender, String receiver, String name, String description) {
		links.put(key(sender, receiver), new String[] { name == null ? "" : name, description == null ? "" : description });
		save();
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
		save();
	}

	private static List<String> key(String sender, String receiver) {
		return Arrays.asList(String.valueOf(sender), String.valueOf(receiver));
	}
}

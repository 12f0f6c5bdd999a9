package com.obtatra.spdkeyc.tools;

import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device details as the device reports them in /proc and /sys; "" when it reports nothing.
 */
public class Information {

	public static String getCpuInfo() {
		String model = readLine("/proc/cpuinfo", "Hardware");
		if (model.equals("")) {
			model = readLine("/proc/cpuinfo", "model name");
		}
		return model;
	}

	public static String getMaxCpuFreq() {
		return readLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "");
	}

	public static String getTotalMemory(Context context) {
		String line = readLine("/proc/meminfo", "MemTotal");
		try {
			long kb = Long.parseLong(line.replaceAll("\\D", ""));
			return Formatter.formatFileSize(context, kb * 1024);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	/**
	 * The value of the first line starting with name ("name : value"), or the first line when
	 * name is empty.
	 */
	private static String readLine(String path, String name) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (name.equals("")) {
					return line.trim();
				}
				if (line.startsWith(name) && line.contains(":")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}

/*
 * Stand-in for the vendor's download (CDN) and store servers, which can't be had here.
 * It serves, from one folder, the language packages that folder holds (zips whose top-level
 * directory is a language tag, with <lang>/manifest.json {"version":"M.m"}), the sysinfo JSON
 * that NtSysInfoManager reads (/sysinfo_<product>.json, built from those zips on each request),
 * and answers the store's PostReceipt with a refusal ({"result":"2"}), as a licence check must.
 * Listens on 127.0.0.1 only. Start: java -cp target/classes com.zenvitec.stub.LangDataServer <folder> <port>
 */
package com.zenvitec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LangDataServer {

	private static final Pattern MANIFEST = Pattern.compile("([^/]+)/manifest\\.json");
	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"(\\d+)\\.(\\d+)");

	private final File mFolder;
	private final HttpServer mServer;

	/**
	 * @param folder folder holding the language package zips.
	 * @param port port on 127.0.0.1; 0 picks a free one.
	 */
	public LangDataServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Base URL ending in "/", as NtSysInfoManager.getCDNServer gives it. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.endsWith("/PostReceipt")) {
				ex.getRequestBody().readAllBytes();
				reply(ex, 200, "application/json", "{\"result\":\"2\"}".getBytes(StandardCharsets.UTF_8));
			} else if (name.startsWith("sysinfo_") && name.endsWith(".json")) {
				reply(ex, 200, "application/json", buildSysInfo().getBytes(StandardCharsets.UTF_8));
			} else if (name.endsWith(".zip") && new File(mFolder, name).isFile()) {
				reply(ex, 200, "application/zip", Files.readAllBytes(new File(mFolder, name).toPath()));
			} else {
				reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * {"mazec.dic": {"<lang>": {"<major>": {"Vlang-mi": "<minor>", "url": "<zip url>"}}}};
	 * of several packages of one language and major version the highest minor wins.
	 */
	String buildSysInfo() throws IOException {
		Map<String, Map<Integer, Object[]>> langs = new TreeMap<>();
		File[] files = mFolder.listFiles((dir, n) -> n.endsWith(".zip"));
		if (files != null) {
			for (File zip : files) {
				try (ZipFile zf = new ZipFile(zip)) {
					for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
						ZipEntry entry = e.nextElement();
						Matcher m = MANIFEST.matcher(entry.getName());
						if (!m.matches()) {
							continue;
						}
						String manifest;
						try (InputStream is = zf.getInputStream(entry)) {
							manifest = new String(is.readAllBytes(), StandardCharsets.UTF_8);
						}
						Matcher v = VERSION.matcher(manifest);
						if (!v.find()) {
							continue;
						}
						int major = Integer.parseInt(v.group(1));
						int minor = Integer.parseInt(v.group(2));
						Map<Integer, Object[]> versions = langs.computeIfAbsent(m.group(1), k -> new TreeMap<>());
						Object[] known = versions.get(major);
						if (known == null || (Integer)known[0] < minor) {
							versions.put(major, new Object[] { minor, zip.getName() });
						}
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder("{\"mazec.dic\":{");
		String langSep = "";
		for (Map.Entry<String, Map<Integer, Object[]>> lang : langs.entrySet()) {
			sb.append(langSep).append('"').append(lang.getKey()).append("\":{");
			String verSep = "";
			for (Map.Entry<Integer, Object[]> ver : lang.getValue().entrySet()) {
				sb.append(verSep).append('"').append(ver.getKey()).append("\":{\"Vlang-mi\":\"")
						.append(ver.getValue()[0]).append("\",\"url\":\"").append(getBaseUrl())
						.append(ver.getValue()[1]).append("\"}");
				verSep = ",";
			}
			sb.append('}');
			langSep = ",";
		}
		return sb.append("}}").toString();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: LangDataServer <folder of language package zips> <port>");
			System.exit(2);
		}
		LangDataServer server = new LangDataServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("serving " + args[0] + " at " + server.getBaseUrl());
	}
}

/*
 * Stand-in for the attendance cloud service the app talks to, serving from data.json:
 * SOAP on 127.0.0.1:8090 (/handleSoap, /gpsSoap) and the photo upload (/upload); pictures, videos,
 * the version file and the APK on 127.0.0.1:80; the QR code image on 127.0.0.1:8082; the UDP record
 * exchange on 127.0.0.1:61005. Host names reach it through stubs/hosts (-Djdk.net.hosts.file).
 * Run alone: java cloud.CloudServer [data file], from the project folder.
 */
package cloud;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudServer {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String NAMESPACE = "http://www.card-vendor.example";
	private static final List<String> METHODS = List.of("syncDatas", "syncUsers", "listenRecord",
			"listenRecords", "removeListenRecord", "updateExtInfo", "bindCard", "getRegularBus");
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	private final JSONObject data;
	private final File uploadDir = new File("target/cloud-uploads");
	/** 数据中出现的图片路径（不带开头的"/"）与视频路径 */
	private final Set<String> pictures = new HashSet<String>();
	private final Set<String> videos = new HashSet<String>();
	private volatile int versionCode;

	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private DatagramSocket udp;
	/** 每台机器收到的最大记录、监听的机器、最后的来源地址、扩展信息 */
	private final Map<String, JSONObject> highest = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, Set<String>> listens = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, SocketAddress> addresses = new ConcurrentHashMap<String, SocketAddress>();
	private final Map<String, JSONObject> extInfos = new ConcurrentHashMap<String, JSONObject>();

	private interface Route {
		void handle(HttpExchange ex) throws Exception;
	}

	private CloudServer(File dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
		versionCode = data.getJSONObject("version").getInt("code");
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			pictures.add(user.getString("image"));
			JSONArray relations = user.optJSONArray("relations");
			for (int j = 0; relations != null && j < relations.length(); j++) {
				pictures.add(relations.getJSONObject(j).getString("image"));
			}
		}
		JSONArray videoObjs = data.getJSONArray("publicityVideos");
		for (int i = 0; i < videoObjs.length(); i++) {
			videos.add(new URL(videoObjs.getJSONObject(i).getString("savedPath")).getPath());
		}
	}

	/** 读入数据文件并在 127.0.0.1 上打开全部端口 */
	public static CloudServer start(File dataFile) throws IOException {
		CloudServer server;
		try {
			server = new CloudServer(dataFile);
		} catch (JSONException e) {
			throw new IOException(dataFile + ": " + e.getMessage(), e);
		}
		try {
			server.bind();
		} catch (IOException e) {
			server.stop();
			throw e;
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		File dataFile = new File(args.length > 0 ? args[0] : "stubs/cloud/data.json");
		start(dataFile);
		System.out.println("cloud service started with " + dataFile);
	}

	private void bind() throws IOException {
		uploadDir.mkdirs();
		for (File old : uploadDir.listFiles()) {
			old.delete();
		}
		http(8090, ex -> {
			if (ex.getRequestURI().getPath().equals("/upload")) upload(ex);
			else soap(ex);
		});
		http(80, this::files);
		http(8082, this::qrCode);
		udp = new DatagramSocket(new InetSocketAddress(LOCAL, 61005));
		Thread receiver = new Thread(this::receiveRecords, "CloudServer-UDP");
		receiver.setDaemon(true);
		receiver.start();
	}

	/** 关闭全部端口 */
	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		if (udp != null) udp.close();
	}

	public File uploadDir() {
		return uploadDir;
	}

	/** updateExtInfo 收到的 name/value，没有时为 null */
	public JSONObject extInfo(String serialNo) {
		return extInfos.get(serialNo);
	}

	public Set<String> listens(String serialNo) {
		return listens.computeIfAbsent(serialNo, k -> ConcurrentHashMap.newKeySet());
	}

	/** 该机器经 UDP 送来的最大记录 {idx, recordType, cardNo, userId, checkTime}，没有时为 null */
	public JSONObject highestRecord(String serialNo) {
		return highest.get(serialNo);
	}

	/** 版本文件给出的版本号（数据文件中 version.code） */
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	private void http(int port, Route route) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(LOCAL, port), 0);
		servers.add(server);
		server.createContext("/", ex -> {
			try {
				route.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			}
		});
		server.start();
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int i = pair.indexOf('=');
			params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return params;
	}

	// ---- SOAP ----

	private void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element body = (Element) factory.newDocumentBuilder().parse(ex.getRequestBody())
				.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
		Element call = null;
		Map<String, String> params = new HashMap<String, String>();
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				call = (Element) n;
				break;
			}
		}
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				params.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI_NS, "nil")) ? null : e.getTextContent());
			}
		}
		String method = call.getLocalName();
		String envelope = "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>";
		if (!METHODS.contains(method)) {
			reply(ex, 500, "text/xml; charset=utf-8", (envelope + "<soap:Fault><faultcode>soap:Client</faultcode>"
					+ "<faultstring>Unknown method " + escape(method) + "</faultstring></soap:Fault>"
					+ "</soap:Body></soap:Envelope>").getBytes(UTF_8));
			return;
		}
		String result = answer(method, params).toString();
		reply(ex, 200, "text/xml; charset=utf-8", (envelope + "<n:" + method + "Response xmlns:n=\"" + NAMESPACE
				+ "\"><return>" + escape(result) + "</return></n:" + method + "Response></soap:Body></soap:Envelope>")
				.getBytes(UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized JSONObject answer(String method, Map<String, String> p) throws JSONException {
		String serialNo = p.get("serialNo");
		JSONObject r = new JSONObject();
		if (!registered(serialNo)) {
			return r.put("result", "failure").put("msg", "本序列号：" + serialNo + "尚未注册");
		}
		r.put("result", "success");
		switch (method) {
		case "syncDatas":
			JSONObject domain = data.getJSONObject("domain");
			JSONObject maxRecord = highest.get(serialNo);
			r.put("domainId", domain.get("id")).put("domainName", domain.get("name"))
					.put("domainType", domain.get("type")).put("uploadURL", data.get("uploadURL"))
					.put("maxRecord", maxRecord != null ? maxRecord : new JSONObject().put("idx", JSONObject.NULL))
					.put("publicityVideos", data.get("publicityVideos")).put("publicityType", data.get("publicityType"))
					.put("publicityAudio", data.get("publicityAudio")).put("showQRCode", data.get("showQRCode"))
					.put("grades", data.get("grades"))
					.put("syncTime", now());
			// 用户的第一页与 syncUsers 相同
		case "syncUsers":
			r.put("users", users(p.get("lastSyncTime"), p.get("start"), Integer.parseInt(p.get("pageSize"))));
			break;
		case "listenRecord":
			listens(serialNo).add(p.get("srcSN"));
			break;
		case "listenRecords":
			for (String srcSN : p.get("srcSNs").split(",")) {
				if (!srcSN.trim().isEmpty()) listens(serialNo).add(srcSN.trim());
			}
			break;
		case "removeListenRecord":
			listens(serialNo).remove(p.get("srcSN"));
			break;
		case "updateExtInfo":
			JSONObject info = extInfos.computeIfAbsent(serialNo, k -> new JSONObject());
			JSONArray items = new JSONArray(p.get("jsonData"));
			for (int i = 0; i < items.length(); i++) {
				info.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).get("value"));
			}
			break;
		case "bindCard":
			return bindCard(r, p.get("userId"), p.get("cardNo"));
		case "getRegularBus":
			r.put("bus", data.get("bus"));
			break;
		}
		return r;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private boolean registered(String serialNo) throws JSONException {
		JSONArray machines = data.getJSONArray("machines");
		for (int i = 0; i < machines.length(); i++) {
			if (machines.getString(i).equals(serialNo)) return true;
		}
		return false;
	}

	/** id 大于 start、updateTime 不早于 since 的用户，按数据文件中的（id）顺序，最多 pageSize 个 */
	private JSONArray users(String since, String start, int pageSize) throws JSONException {
		JSONArray all = data.getJSONArray("users");
		JSONArray page = new JSONArray();
		int after = start == null || start.isEmpty() ? 0 : Integer.parseInt(start);
		for (int i = 0; i < all.length() && page.length() < pageSize; i++) {
			JSONObject user = all.getJSONObject(i);
			if (user.getInt("id") > after && user.getString("updateTime").compareTo(since == null ? "" : since) >= 0) {
				page.put(user);
			}
		}
		return page;
	}

	private JSONObject bindCard(JSONObject r, String userId, String cardNo) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (String.valueOf(user.getInt("id")).equals(userId)) {
				JSONArray cards = user.optJSONArray("cards");
				if (cards == null) cards = new JSONArray();
				cards.put(new JSONObject().put("cardNo", cardNo).put("status", 1));
				user.put("cards", cards).put("updateTime", now());
				return r.put("cards", cards);
			}
		}
		return new JSONObject().put("result", "failure").put("msg", "用户" + userId + "不存在");
	}

	// ---- HTTP ----

	/** 照片上传：multipart 中的文件存为 uploadDir/fileName，查询参数存入 fileName.txt */
	private void upload(HttpExchange ex) throws IOException {
		Map<String, String> params = query(ex);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "\r\n--" + type.substring(type.indexOf("boundary") + "boundary=".length());
		String text = new String(body, ISO_8859_1);
		File file = new File(uploadDir, params.get("fileName"));
		Files.write(file.toPath(), Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4, text.lastIndexOf(boundary)));
		StringBuilder sidecar = new StringBuilder();
		params.forEach((k, v) -> sidecar.append(k).append('=').append(v).append('\n'));
		Files.write(new File(uploadDir, file.getName() + ".txt").toPath(), sidecar.toString().getBytes(UTF_8));
		reply(ex, 200, "text/plain", "success".getBytes(UTF_8));
	}

	/** 版本文件、APK、宣传视频、用户与家长照片（_large、_200x200 取原图） */
	private void files(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		JSONObject version = data.getJSONObject("version");
		String picture = path.substring(1).replaceFirst("_(large|200x200)(\\.\\w+)$", "$2");
		if (path.equals("/mobile/version.xml") || path.equals("/pad/version.xml")) {
			reply(ex, 200, "text/xml; charset=utf-8", ("<update><version>" + versionCode + "</version><name>"
					+ version.getString("name") + "</name><url>" + version.getString("apk") + "</url></update>").getBytes(UTF_8));
		} else if (path.equals("/" + version.getString("apk"))) {
			reply(ex, 200, "application/vnd.android.package-archive", new byte[version.getInt("apkSize")]);
		} else if (videos.contains(path)) {
			reply(ex, 200, "video/mp4", new byte[4096]);
		} else if (pictures.contains(picture)) {
			// 每个路径一种纯色的小图
			BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[120 * 160];
			Arrays.fill(pixels, picture.hashCode() & 0xFFFFFF);
			image.setRGB(0, 0, 120, 160, pixels, 0, 120);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, picture.endsWith(".png") ? "png" : "jpg", out);
			reply(ex, 200, picture.endsWith(".png") ? "image/png" : "image/jpeg", out.toByteArray());
		} else {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		}
	}

	/** /check/createQRCode.php?serialNo=&width=&height= */
	private void qrCode(HttpExchange ex) throws Exception {
		if (!ex.getRequestURI().getPath().equals("/check/createQRCode.php")) {
			reply(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		Map<String, String> q = query(ex);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(q.get("serialNo"), BarcodeFormat.QR_CODE,
				Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height"))), "png", out);
		reply(ex, 200, "image/png", out.toByteArray());
	}

	// ---- UDP ----

	/**
	 * 记录 64 字节（CardRecord.createData）：0-3 头 19 20 00 00，4-7 机器序列号，8-11 记录号 idx，12 类型，
	 * 16-19 卡号（类型 15 时为用户 id），20-26 BCD 时间。任何包都记下来源地址；记录号大于该机器已有最大值的
	 * 记录成为新的最大记录，并原样转发给监听该机器的各机器（30 秒心跳重发的最大记录不再转发）。
	 */
	private void receiveRecords() {
		byte[] buf = new byte[1024];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				byte[] rec = Arrays.copyOf(packet.getData(), packet.getLength());
				if (rec.length < 28) continue;
				String serialNo = String.valueOf(intAt(rec, 4));
				addresses.put(serialNo, packet.getSocketAddress());
				if (rec[0] == 0x19 && rec[1] == 0x20 && keepHighest(serialNo, rec)) {
					for (Map.Entry<String, Set<String>> e : listens.entrySet()) {
						SocketAddress to = addresses.get(e.getKey());
						if (e.getValue().contains(serialNo) && to != null) udp.send(new DatagramPacket(rec, rec.length, to));
					}
				}
			} catch (Exception e) {
				if (!udp.isClosed()) e.printStackTrace();
			}
		}
	}

	private boolean keepHighest(String serialNo, byte[] rec) throws JSONException {
		int idx = intAt(rec, 8);
		JSONObject old = highest.get(serialNo);
		if (idx <= 0 || (old != null && old.getInt("idx") >= idx)) return false;
		int type = rec[12] & 0xFF;
		int slot = intAt(rec, 16);
		highest.put(serialNo, new JSONObject().put("idx", idx).put("recordType", type)
				.put("cardNo", type == 15 || type == 0 ? "" : String.valueOf(slot)).put("userId", type == 15 ? slot : 0)
				.put("checkTime", String.format("%02x%02x-%02x-%02x %02x:%02x:%02x",
						rec[20], rec[21], rec[22], rec[23], rec[24], rec[25], rec[26])));
		return true;
	}

	private static int intAt(byte[] data, int start) {
		return (data[start] & 0xFF) | (data[start + 1] & 0xFF) << 8 | (data[start + 2] & 0xFF) << 16 | (data[start + 3] & 0xFF) << 24;
	}
}

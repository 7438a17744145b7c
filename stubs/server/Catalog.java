// Stand-in for the shop's, face server's and item-info server's data and answers: the products of
// catalog.txt, the uploads, accounts, sessions, favourites and shared status kept in memory, and the
// pictures drawn on request (solid colours from the catalog; a main picture with a face box shows
// the model's face there, and its mask is that picture cropped to the box with a hole for the face). Used by StandInServer.
package server;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static server.StandInServer.html;
import static server.StandInServer.json;
import static server.StandInServer.map;
import static server.StandInServer.esc;

class Catalog {
	static final String[] GROUPS = { "tops", "上装", "bottoms", "下装", "others", "其他" };
	static final String[][] SALES = { { "1", "限时特价", "#E53935" }, { "2", "九块九", "#FB8C00" }, { "3", "品牌折扣", "#8E24AA" }, { "4", "新品首发", "#43A047" } };
	static final String[] RATES = { "质量很好，和图片一样", "颜色正，尺码标准", "物流很快，包装完好", "穿着舒服，会回购", "性价比高，推荐", "面料不错，做工精细" };
	/** Picture sizes by url suffix: width (height is 4/3 of it); the face boxes are in "m" pixels. */
	static final Map<String, Integer> SIZES = Map.of("m", 300, "t", 90, "s", 150, "b", 450, "l", 600, "x", 60);

	static class P {
		int id, sales, rank, com, rgb;
		String g, grp, code, name, title, kw, price, sp, seller, loc, tb, openId, iid, style, showTime;
		boolean tmall, isNew, valid;
		int[] face;

		String host() {
			return g.equals("f") ? "shop.example" : "men.shop.example";
		}

		double cost() {
			double s = Double.parseDouble(sp);
			return s > 1 ? s : Double.parseDouble(price);
		}
	}

	static class Upload {
		byte[] jpeg;
		int rgb;
	}

	final List<P> mAll = new ArrayList<P>();
	final Map<String, Upload> mUploads = new ConcurrentHashMap<String, Upload>();
	final Map<String, String> mUsers = new ConcurrentHashMap<String, String>();
	final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	final Map<String, Set<Integer>> mFavs = new ConcurrentHashMap<String, Set<Integer>>();
	final Map<String, Set<Integer>> mViewed = new ConcurrentHashMap<String, Set<Integer>>();
	final Set<String> mShared = ConcurrentHashMap.newKeySet();
	final AtomicInteger mUploadCount = new AtomicInteger();

	Catalog() throws Exception {
		File f = new File(System.getProperty("standin.catalog", "stubs/server/catalog.txt"));
		for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (l.startsWith("#") || l.trim().isEmpty()) {
				continue;
			}
			String[] c = l.split("\\|", -1);
			P p = new P();
			p.id = Integer.parseInt(c[0]);
			p.g = c[1]; p.grp = c[2]; p.code = c[3]; p.name = c[4]; p.title = c[5]; p.kw = c[6]; p.price = c[7]; p.sp = c[8];
			p.sales = Integer.parseInt(c[9]); p.rank = Integer.parseInt(c[10]); p.com = Integer.parseInt(c[11]);
			p.seller = c[12]; p.loc = c[13]; p.tmall = c[14].equals("1"); p.tb = c[15]; p.openId = c[16]; p.iid = c[17];
			p.rgb = Integer.parseInt(c[18].substring(1), 16);
			p.style = c[19];
			p.face = c[20].isEmpty() ? null : java.util.Arrays.stream(c[20].split(",")).mapToInt(Integer::parseInt).toArray();
			p.isNew = c[21].equals("1"); p.showTime = c[22]; p.valid = c[23].equals("1");
			mAll.add(p);
		}
	}

	List<P> gender(boolean female) {
		return mAll.stream().filter(p -> p.g.equals(female ? "f" : "m")).collect(Collectors.toList());
	}

	P byId(String id) {
		return mAll.stream().filter(p -> String.valueOf(p.id).equals(id) || ("tb" + p.tb).equals(id) || p.tb.equals(id)).findFirst().orElse(null);
	}

	// ---- product JSON

	Map<String, Object> img(P p, int k) {
		int id = p.id * 10 + k;
		String b = "http://" + p.host() + "/img/" + id;
		return map("id", id, "url", b + "_m.png", "thumbUrl", b + "_t.png", "smallUrl", b + "_s.png", "bigUrl", b + "_b.png",
				"largeUrl", b + "_l.png", "smallerUrl", b + "_x.png");
	}

	Map<String, Object> pj(P p) {
		Map<String, Object> m = map("id", p.id, "pageUrl", "/s?item=" + p.id, "url", "http://" + p.host() + "/item/" + p.id + ".htm",
				"price", p.price, "specialPrice", p.sp, "mainImage", img(p, 0), "thumbImage", List.of(img(p, 0), img(p, 1), img(p, 2)),
				"keyword", p.kw, "title", p.title, "salesData", p.sales, "shopRank", p.rank, "commentCount", p.com, "seller", p.seller,
				"location", p.loc, "isTmall", p.tmall, "tbId", p.tb, "hashKey", "tb" + p.tb, "new", p.isNew, "showTime", p.showTime,
				"valid", p.valid, "imgUrl", img(p, 0).get("url"));
		if (!p.openId.isEmpty()) {
			m.put("openId", p.openId);
		}
		return m;
	}

	/** One page of a product list: {items, nextPage} plus the extra keys, paged by count and p. */
	StandInServer.Out page(List<P> list, Map<String, String> q, Object... extra) {
		int count = num(q.get("count"), 30), p = Math.max(1, num(q.get("p"), 1));
		int from = Math.min(list.size(), (p - 1) * count), to = Math.min(list.size(), p * count);
		Map<String, Object> m = map(extra);
		m.put("items", list.subList(from, to).stream().map(this::pj).collect(Collectors.toList()));
		m.put("nextPage", to < list.size() ? p + 1 : 0);
		return json(200, m);
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	static <T> List<T> sorted(List<T> l, Comparator<T> c) {
		List<T> r = new ArrayList<T>(l);
		r.sort(c);
		return r;
	}

	// ---- colours

	static double dist(int a, int b, String feature) {
		int ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
		if ("texture".equals(feature)) {
			return Math.abs(0.299 * (ar - br) + 0.587 * (ag - bg) + 0.114 * (ab - bb));
		}
		if ("color".equals(feature)) {
			double sa = ar + ag + ab + 1, sb = br + bg + bb + 1;
			return Math.hypot(ar / sa - br / sb, ag / sa - bg / sb);
		}
		return Math.sqrt((ar - br) * (ar - br) + (ag - bg) * (ag - bg) + (ab - bb) * (ab - bb));
	}

	static int shade(int rgb, int k) {
		int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
		if (k == 1) {
			return (r * 3 / 4) << 16 | (g * 3 / 4) << 8 | b * 3 / 4;
		}
		return k == 2 ? (r + (255 - r) * 2 / 5) << 16 | (g + (255 - g) * 2 / 5) << 8 | b + (255 - b) * 2 / 5 : rgb;
	}

	/** A solid PNG of w x h. */
	static StandInServer.Out pngOut(int w, int h, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		return pngOut(img);
	}

	static StandInServer.Out pngOut(BufferedImage img) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return new StandInServer.Out(200, "image/png", bos.toByteArray());
	}

	/** A product's main picture, w wide: its colour, and with a face box ("m" pixels) the model's face (skin oval, eyes, mouth). */
	static BufferedImage model(P p, int w) {
		BufferedImage img = new BufferedImage(w, w * 4 / 3, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(p.rgb));
		g.fillRect(0, 0, w, w * 4 / 3);
		if (p.face != null) {
			int[] o = maskOval(p.face);
			int x = p.face[0] + o[0], y = p.face[1] + o[1], ow = o[2] - o[0], oh = o[3] - o[1];
			g.scale(w / 300.0, w / 300.0);
			g.setColor(new Color(0xF0C8A0));
			g.fillOval(x, y, ow, oh);
			g.setColor(new Color(0x503028));
			g.fillOval(x + ow / 4 - ow / 12, y + oh * 2 / 5, ow / 6, ow / 6);
			g.fillOval(x + ow * 3 / 4 - ow / 12, y + oh * 2 / 5, ow / 6, ow / 6);
			g.setColor(new Color(0xC04050));
			g.fillOval(x + ow / 3, y + oh * 7 / 10, ow / 3, oh / 10);
		}
		g.dispose();
		return img;
	}

	// ---- face and item-info hosts

	/** The mask of a face box {bx1,by1,bx2,by2}: its size, and the face ellipse (the mask's hole) inside it. */
	static int[] maskOval(int[] f) {
		int w = f[2] - f[0], h = f[3] - f[1];
		return new int[] { w * 3 / 20, h / 10, w - w * 3 / 20, h - h / 10 };
	}

	P byImage(String s) {
		int id = num(s, -1);
		return id % 10 == 0 ? byId(String.valueOf(id / 10)) : null;
	}

	StandInServer.Out face(String path, Map<String, String> q) throws Exception {
		if (path.startsWith("/face_det/")) {
			P p = byImage(path.substring(10));
			if (p == null || p.face == null) {
				return json(200, map("Path", "", "Pos", ""));
			}
			int[] f = p.face, o = maskOval(f);
			String pos = o[0] + "," + o[1] + "," + o[2] + "," + o[3] + "," + f[0] + "," + f[1] + "," + f[2] + "," + f[3];
			return json(200, map("Path", "/mask/" + (p.id * 10) + ".png", "Pos", pos));
		}
		if (path.startsWith("/mask/") && path.endsWith(".png")) {
			P p = byImage(path.substring(6, path.length() - 4));
			if (p != null && p.face != null) {
				// the model picture cropped to the face box, opaque, with a transparent hole where the user's face shows
				int[] f = p.face, o = maskOval(f);
				BufferedImage mask = model(p, SIZES.get("m")).getSubimage(f[0], f[1], f[2] - f[0], f[3] - f[1]);
				Graphics2D g = mask.createGraphics();
				g.setComposite(AlphaComposite.Clear);
				g.fillOval(o[0], o[1], o[2] - o[0], o[3] - o[1]);
				g.dispose();
				return pngOut(mask);
			}
		}
		return html(404, "404", "未找到");
	}

	StandInServer.Out itemInfo(String path, Map<String, String> q) {
		P p = path.equals("/getiteminfo") ? byId(q.get("itemid")) : null;
		if (p == null || p.iid.isEmpty()) {
			return json(404, map("error", "item not found"));
		}
		return json(200, map("open_auction_iid", p.iid, "mall", p.tmall));
	}

	// ---- shop hosts

	StandInServer.Out shop(boolean f, String method, String path, Map<String, String> q, Map<String, byte[]> parts, String sid) throws Exception {
		List<P> mine = gender(f);
		String host = "http://" + (f ? "shop.example" : "men.shop.example");
		String user = sid == null ? null : mSessions.get(sid);
		user = user == null || user.isEmpty() ? null : user;
		String dev = q.getOrDefault("uid", q.getOrDefault("sid", ""));
		switch (path) {
		case "/best/main":
			return json(200, main(f, mine));
		case "/best/list/time": {
			int sale = num(q.get("salelimit"), 0), rank = num(q.get("ranklimit"), 0);
			List<P> l = mine.stream().filter(p -> p.sales >= sale && p.rank >= rank).collect(Collectors.toList());
			return page(sorted(l, rank > 0 ? Comparator.comparingInt((P p) -> -p.rank) : sale > 0 ? Comparator.comparingInt((P p) -> -p.sales)
					: Comparator.comparing((P p) -> p.showTime).reversed()), q);
		}
		case "/look":
			return page(sorted(mine.stream().filter(p -> p.grp.equals(q.getOrDefault("group", p.grp))).collect(Collectors.toList()),
					Comparator.comparing((P p) -> p.grp).thenComparingInt(p -> -p.com)), q);
		case "/best/list/recommend":
			return page(sorted(mine.stream().filter(p -> !viewed(dev).contains(p.id)).collect(Collectors.toList()), Comparator.comparingInt(p -> -p.sales)), q);
		case "/rec/list/sim": {
			List<P> seen = mine.stream().filter(p -> viewed(dev).contains(p.id)).collect(Collectors.toList());
			List<P> l = mine.stream().filter(p -> !seen.isEmpty() && !seen.contains(p)).collect(Collectors.toList());
			return page(sorted(l, Comparator.comparingDouble(p -> seen.stream().mapToDouble(s -> dist(s.rgb, p.rgb, "auto")).min().orElse(0))), q);
		}
		case "/rec/list/cf": {
			Set<Integer> liked = new LinkedHashSet<Integer>(viewed(dev));
			if (user != null) {
				liked.addAll(favs(user));
			}
			Set<String> cats = mine.stream().filter(p -> liked.contains(p.id)).map(p -> p.code).collect(Collectors.toSet());
			return page(sorted(mine.stream().filter(p -> cats.contains(p.code) && !liked.contains(p.id)).collect(Collectors.toList()),
					Comparator.comparingInt(p -> -p.com)), q);
		}
		case "/topic/list": {
			List<Object> l = new ArrayList<Object>();
			List<Object[]> t = topics(mine);
			for (int i = 0; i < t.size(); i++) {
				if ((Boolean) t.get(i)[2] == q.containsKey("face")) {
					@SuppressWarnings("unchecked")
					List<P> ps = (List<P>) t.get(i)[1];
					String time = ps.stream().map(p -> p.showTime).max(String::compareTo).get();
					l.add(map("title", t.get(i)[0], "img", host + "/static/topic_" + (f ? "f" : "m") + (i + 1) + ".png",
							"time", Instant.ofEpochSecond(Long.parseLong(time)).atZone(ZoneOffset.UTC).toLocalDate().toString(),
							"url", host + "/topic/" + (i + 1) + "?uid={{imei}}"));
				}
			}
			return json(200, l);
		}
		case "/s":
			return search(mine, q, dev);
		case "/keyword/autocomplete": {
			String k = q.getOrDefault("keyword", "");
			Set<String> words = new LinkedHashSet<String>();
			mine.forEach(p -> words.add(p.name));
			mine.forEach(p -> words.addAll(List.of(p.kw.split(" "))));
			mine.forEach(p -> words.add(p.title));
			return json(200, words.stream().filter(w -> !k.isEmpty() && w.contains(k)).limit(10).collect(Collectors.toList()));
		}
		case "/prepare":
		case "/face/uploadShare": {
			byte[] image = parts == null ? null : parts.get("image");
			BufferedImage img = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
			if (img == null) {
				return json(400, map("err", 1));
			}
			long r = 0, g = 0, b = 0, n = 0;
			for (int y = 0; y < img.getHeight(); y += 2) {
				for (int x = 0; x < img.getWidth(); x += 2, n++) {
					int c = img.getRGB(x, y);
					r += c >> 16 & 255;
					g += c >> 8 & 255;
					b += c & 255;
				}
			}
			Upload u = new Upload();
			u.jpeg = image;
			u.rgb = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			String id = "up" + mUploadCount.incrementAndGet();
			mUploads.put(id, u);
			return json(200, map("id", id));
		}
		case "/reg": {
			String name = q.getOrDefault("name", ""), pw = q.getOrDefault("password", "");
			if (mUsers.containsKey(name)) {
				return html(200, "注册", "<p>用户已存在</p>");
			}
			if (name.isEmpty() || pw.isEmpty() || !pw.equals(q.get("repassword"))) {
				return html(200, "注册", "<p>注册失败：用户名或密码不正确</p>");
			}
			mUsers.put(name, pw);
			return StandInServer.redirect(303, "/login");
		}
		case "/login":
			if (method.equals("GET")) {
				String s = UUID.randomUUID().toString().replace("-", "");
				mSessions.put(s, "");
				return html(200, "登录", "<form method=\"post\"><input name=\"name\"><input name=\"password\" type=\"password\"></form>", "Set-Cookie", "_sid=" + s + "; Path=/");
			}
			if (sid != null && mSessions.containsKey(sid) && q.getOrDefault("password", "").equals(mUsers.get(q.getOrDefault("name", "")))) {
				mSessions.put(sid, q.get("name"));
				return StandInServer.redirect(303, "/");
			}
			return html(200, "登录", "<p>用户名或密码错误</p>");
		case "/fav/add":
		case "/fav/remove":
		case "/fav/isFav": {
			P p = byId(q.get("itemId"));
			if (user == null || p == null) {
				return json(200, map("err", 1));
			}
			if (!path.equals("/fav/isFav")) {
				favs(user).remove(p.id);
				if (path.equals("/fav/add")) {
					favs(user).add(p.id);
				}
			}
			return json(200, map("isFav", favs(user).contains(p.id)));
		}
		case "/fav/list": {
			if (user == null) {
				return json(200, map("err", 1));
			}
			List<Object> l = new ArrayList<Object>();
			favs(user).forEach(id -> l.add(0, pj(byId(String.valueOf(id)))));
			return json(200, map("favs", l));
		}
		case "/face/sharedStatus":
			return json(200, map("succ", mShared.contains(q.getOrDefault("name", "")) ? "1" : "0"));
		case "/face/sharedConfirm":
			mShared.add(q.getOrDefault("name", ""));
			return json(200, map("succ", "1"));
		case "/buy": {
			P p = byId(q.get("productId"));
			if (p != null) {
				viewed(dev).add(p.id);
			}
			return json(p == null ? 404 : 200, map("succ", p == null ? "0" : "1", "productId", q.get("productId"), "imageId", q.get("imageId")));
		}
		case "/go": {
			P p = byId(q.get("id"));
			if (q.containsKey("url")) {
				return StandInServer.redirect(302, q.get("url"));
			}
			return p == null ? html(404, "404", "商品不存在") : StandInServer.redirect(302, "http://" + p.host() + "/item/" + p.id + ".htm");
		}
		case "/detail/itemDesc": {
			P p = byId(q.get("id"));
			if (p == null) {
				return html(404, "404", "商品不存在");
			}
			StringBuilder b = new StringBuilder("<h2>" + esc(p.title) + "</h2>");
			for (int k = 0; k < 3; k++) {
				b.append("<img src=\"").append(img(p, k).get("bigUrl")).append("\">");
			}
			b.append("<p>类目：" + esc(p.name) + "</p><p>关键词：" + esc(p.kw) + "</p><p>卖家：" + esc(p.seller) + "（" + esc(p.loc) + "）</p>");
			return html(200, p.title, b.toString());
		}
		case "/detail/rateInfo": {
			P p = byId(q.get("id"));
			if (p == null) {
				return html(404, "404", "商品不存在");
			}
			int pg = Math.max(1, num(q.get("page"), 1));
			StringBuilder b = new StringBuilder("<h3>累计评价(" + p.com + ")</h3><ul>");
			for (int i = (pg - 1) * 10; i < Math.min(p.com, pg * 10); i++) {
				b.append("<li>买家").append(i + 1).append("：").append(RATES[(p.id + i) % RATES.length]).append("</li>");
			}
			return html(200, "评价", b.append(p.com > pg * 10 ? "</ul><a href=\"/detail/rateInfo?id=" + p.id + "&page=" + (pg + 1) + "\">下一页</a>" : "</ul>").toString());
		}
		case "/app":
			return html(200, "下载客户端", "<h2>拍照搜衣，换脸试衣</h2><a href=\"" + host + "/static/client.apk\">下载安卓客户端</a>");
		case "/face/pageLink":
			return html(200, "换脸试衣", "<h2>你的脸蛋模特身材</h2><img src=\"" + host + "/static/" + esc(q.getOrDefault("img", "default")) + ".png\">");
		case "/":
			return html(200, "首页", topics(mine).stream().map(t -> "<p>" + esc((String) t[0]) + "</p>").collect(Collectors.joining()));
		}
		if (path.startsWith("/sale/")) {
			return page(sale(mine, path.substring(6)), q);
		}
		if (path.startsWith("/topic/")) {
			List<Object[]> t = topics(mine);
			int n = num(path.substring(7), 0);
			return n < 1 || n > t.size() ? html(404, "404", "专题不存在") : topicPage(host, t.get(n - 1));
		}
		if (path.startsWith("/mask_img/") && path.endsWith(".jpg")) {
			Upload u = mUploads.get(path.substring(10, path.length() - 4));
			return u == null ? html(404, "404", "图片不存在") : new StandInServer.Out(200, "image/jpeg", u.jpeg);
		}
		if (path.startsWith("/item/") && path.endsWith(".htm")) {
			P p = byId(path.substring(6, path.length() - 4));
			return p == null ? html(404, "404", "商品不存在") : html(200, p.title, card(p) + "<p>" + esc(p.seller) + "</p><a href=\"/detail/itemDesc?id=tb" + p.tb + "\">图文详情</a>");
		}
		if (path.matches("/img/\\d+_[a-z]\\.png")) {
			String s = path.substring(5, path.length() - 4);
			P p = byId(String.valueOf(num(s.split("_")[0], 0) / 10));
			Integer w = SIZES.get(s.split("_")[1]);
			if (p != null && w != null) {
				int k = num(s.split("_")[0], 0) % 10;
				return k == 0 ? pngOut(model(p, w)) : pngOut(w, w * 4 / 3, shade(p.rgb, k));
			}
		}
		if (path.matches("/static/[\\w.-]+\\.png")) {
			String name = path.substring(8, path.length() - 4);
			int rgb = Color.HSBtoRGB(((name.hashCode() * 0x9E3779B1) >>> 16) / 65536f, 0.55f, 0.9f) & 0xFFFFFF;
			return name.startsWith("banner") ? pngOut(640, 260, rgb) : pngOut(200, 200, rgb);
		}
		if (path.matches("/static/[\\w.-]+\\.apk")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bos)) {
				// The download is a zip holding one plain-text AndroidManifest.xml named after the
				// requested file. Android cannot install it, unlike a real APK, which needs a
				// binary manifest, compiled code and a signature.
				z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
				z.write(("<manifest package=\"" + path.substring(8, path.length() - 4) + "\"/>").getBytes(StandardCharsets.UTF_8));
			}
			return new StandInServer.Out(200, "application/vnd.android.package-archive", bos.toByteArray());
		}
		return html(404, "404", "未找到");
	}

	Set<Integer> viewed(String dev) {
		return mViewed.computeIfAbsent(dev, k -> ConcurrentHashMap.newKeySet());
	}

	Set<Integer> favs(String user) {
		return mFavs.computeIfAbsent(user, k -> java.util.Collections.synchronizedSet(new LinkedHashSet<Integer>()));
	}

	Map<String, Object> main(boolean f, List<P> mine) {
		List<Object> mainTab = new ArrayList<Object>(List.of(
				map("title", "新品", "url", "/best/list/time?type=json", "type", "sale"),
				map("title", "热卖", "url", "/best/list/time?type=json&salelimit=50", "type", "sale"),
				map("title", "精选", "url", "/look?type=json", "type", "sale"),
				map("title", "品牌", "url", "/best/list/time?type=json&salelimit=0&ranklimit=16", "type", "sale")));
		for (int i = 0; i < GROUPS.length; i += 2) {
			String grp = GROUPS[i];
			if (mine.stream().anyMatch(p -> p.grp.equals(grp))) {
				mainTab.add(map("title", GROUPS[i + 1], "url", "/look?type=json&group=" + grp, "type", "sale"));
			}
		}
		Map<String, Object> topic = map("title", "专题", "url", "/topic/list?type=json&uid={{imei}}", "type", "topic");
		Map<String, Object> rec = map("title", "为你推荐", "url", "/best/list/recommend?type=json&uid={{imei}}", "type", "sale");
		List<Object> recTab = new ArrayList<Object>();
		if (f) {
			mainTab.add(topic);
			mainTab.add(rec);
			recTab.add(map("title", "换脸试衣", "url", "/topic/list?type=json&face=1", "type", "faceSwapTopic"));
		} else {
			recTab.addAll(List.of(topic, rec, map("title", "看了又看", "url", "/rec/list/sim?type=json&uid={{imei}}", "type", "simRec"),
					map("title", "猜你喜欢", "url", "/rec/list/cf?type=json&uid={{imei}}", "type", "cfRec")));
		}
		List<Object> saleTab = new ArrayList<Object>();
		for (String[] s : SALES) {
			if (!sale(mine, s[0]).isEmpty()) {
				saleTab.add(map("title", s[1], "url", "/sale/" + s[0], "imgUrl", "http://" + (f ? "shop.example" : "men.shop.example") + "/static/sale" + s[0] + ".png", "imgRGB", s[2]));
			}
		}
		return map("mainTab", mainTab, "recTab", recTab, "saleTab", saleTab);
	}

	/** Sale n of SALES, else the products of that category code or name. */
	List<P> sale(List<P> mine, String which) {
		switch (which) {
		case "1":
			return sorted(mine.stream().filter(p -> Double.parseDouble(p.sp) > 1).collect(Collectors.toList()), Comparator.comparingDouble(p -> p.cost() / Double.parseDouble(p.price)));
		case "2":
			return sorted(mine.stream().filter(p -> p.cost() < 150).collect(Collectors.toList()), Comparator.comparingDouble(P::cost));
		case "3":
			return sorted(mine.stream().filter(p -> (p.tmall || p.rank >= 15) && Double.parseDouble(p.sp) > 1).collect(Collectors.toList()), Comparator.comparingInt(p -> -p.rank));
		case "4":
			return sorted(mine.stream().filter(p -> p.isNew).collect(Collectors.toList()), Comparator.comparing((P p) -> p.showTime).reversed());
		}
		return mine.stream().filter(p -> p.code.equals(which) || p.name.equals(which)).collect(Collectors.toList());
	}

	/** The topics of a gender, numbered from 1: {title, products, is a try-on topic}. */
	List<Object[]> topics(List<P> mine) {
		List<Object[]> t = new ArrayList<Object[]>();
		for (int face = 0; face < 2; face++) {
			for (int i = 0; i < GROUPS.length; i += 2) {
				String grp = GROUPS[i];
				List<P> l = mine.stream().filter(p -> p.grp.equals(grp)).collect(Collectors.toList());
				if (face == 1) {
					l.removeIf(p -> p.face == null);
				}
				if (!l.isEmpty()) {
					t.add(new Object[] { (face == 1 ? "换脸试衣·" : "") + GROUPS[i + 1] + "专题", l, face == 1 });
				}
			}
			if (face == 0) {
				t.add(new Object[] { "新品专题", mine.stream().filter(p -> p.isNew).collect(Collectors.toList()), false });
			}
		}
		return t;
	}

	String card(P p) {
		return "<div><img src=\"" + img(p, 0).get("smallUrl") + "\"><p>" + esc(p.title) + " ￥" + (int) p.cost() + "</p></div>";
	}

	/** A topic page: each product links to its page; tapping calls melletec.passByValOnApp(jump), a try-on also alerts the product with its face mask. */
	StandInServer.Out topicPage(String host, Object[] t) {
		StringBuilder b = new StringBuilder("<script>function go(j){if(window.melletec)melletec.passByValOnApp(j);}function setGobal(){}function setPara(p){}</script><h2>" + esc((String) t[0]) + "</h2>");
		@SuppressWarnings("unchecked")
		List<P> ps = (List<P>) t[1];
		for (P p : ps) {
			String link = host + "/s?item=" + p.id;
			b.append("<a href=\"").append(link).append("\" onclick=\"go('detailPage')\">").append(card(p)).append("</a>");
			if ((Boolean) t[2]) {
				Map<String, Object> m = pj(p);
				m.put("Path", "/mask/" + (p.id * 10) + ".png");
				int[] o = maskOval(p.face);
				m.put("Pos", o[0] + "," + o[1] + "," + o[2] + "," + o[3] + "," + p.face[0] + "," + p.face[1] + "," + p.face[2] + "," + p.face[3]);
				b.append("<a href=\"").append(link).append("\" onclick=\"go('changefacePage');alert('").append(esc(json(m))).append("')\">换脸试穿</a>");
			}
		}
		b.append("<a href=\"" + host + "/\" onclick=\"go('mainPage')\">回首页</a><a href=\"" + host + "/topic/list?type=json&face=1\" onclick=\"go('changefaceFeature')\">更多换脸试衣</a>");
		b.append("<a href=\"" + host + "/app\" onclick=\"go('urlWithInfo')\">下载客户端</a>");
		return html(200, (String) t[0], b.toString());
	}

	/** /s: a product's own page (item), a photo search (id of an upload) or a text search (keyword). */
	StandInServer.Out search(List<P> mine, Map<String, String> q, String dev) {
		String kw = q.getOrDefault("keyword", "").trim();
		if (q.containsKey("item")) {
			P p = byId(q.get("item"));
			if (p == null) {
				return json(200, map("err", 1));
			}
			viewed(dev).add(p.id);
			if (!"json".equals(q.get("type"))) {
				return html(200, p.title, card(p));
			}
			List<P> dup = new ArrayList<P>(List.of(p));
			mAll.stream().filter(o -> !p.style.isEmpty() && p.style.equals(o.style) && o != p).forEach(dup::add);
			List<P> sim = sorted(gender(p.g.equals("f")), Comparator.comparingInt((P o) -> o.code.equals(p.code) ? 0 : 1).thenComparingDouble(o -> dist(o.rgb, p.rgb, "auto")));
			sim.remove(p);
			return page(sim, q, "dupItems", dup.stream().map(this::pj).collect(Collectors.toList()));
		}
		if (q.containsKey("id")) {
			Upload u = mUploads.get(q.get("id"));
			if (u == null) {
				return json(200, map("err", 1));
			}
			String feature = q.get("feature"), cat = q.getOrDefault("cat", "");
			ToDoubleFunction<P> d = p -> dist(p.rgb, u.rgb, feature);
			List<P> all = sorted(mine, Comparator.comparingDouble(d));
			List<String> detected = all.stream().limit(4).map(p -> p.code).distinct().collect(Collectors.toList());
			List<P> l = all.stream().filter(p -> cat.isEmpty() || cat.equals("null") || cat.equals(p.code) || cat.equals(p.name))
					.filter(p -> matches(p, kw)).collect(Collectors.toList());
			List<Object> dup = new ArrayList<Object>();
			if (!l.isEmpty() && !l.get(0).style.isEmpty() && num(q.get("p"), 1) == 1) {
				sorted(mine, Comparator.comparingDouble(d)).stream().filter(p -> p.style.equals(l.get(0).style)).forEach(p -> dup.add(pj(p)));
			}
			return page(l, q, "detectedCategories", detected, "dupItems", dup);
		}
		List<P> l = mine.stream().filter(p -> !kw.isEmpty() && matches(p, kw)).collect(Collectors.toList());
		String sort = q.getOrDefault("sort", "");
		Comparator<P> c = sort.equals("price") ? Comparator.comparingDouble(P::cost) : sort.equals("shop") ? Comparator.comparingInt((P p) -> p.rank)
				: sort.equals("sales") ? Comparator.comparingInt((P p) -> p.sales) : null;
		if (c != null) {
			l = sorted(l, "0".equals(q.get("desc")) ? c : c.reversed());
		}
		return page(l, q);
	}

	static boolean matches(P p, String kw) {
		for (String w : kw.split("\\s+")) {
			if (!(p.title + " " + p.kw + " " + p.name).contains(w)) {
				return false;
			}
		}
		return true;
	}
}

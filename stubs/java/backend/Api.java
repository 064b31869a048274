/*
 * The actions of the backend stand-in (see ApiServer), each answered from the Store. Every reply
 * has a "head" with the status; errors carry a code and a message the app shows.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {
	/** What the app shows for a field that is not filled in, in each language: its label_not_set. */
	private static final Map<String, String> NOT_SET = new HashMap<String, String>();
	static {
		NOT_SET.put("en", "not set");
		NOT_SET.put("pl", "nie ustawiono");
		NOT_SET.put("de", "nicht angegeben");
	}

	private final Store store;
	private final Map<String, String> p;
	/** The file parts of a multipart post, by name. */
	private final Map<String, byte[]> files;
	/** Where the server is reached, for the addresses of its pictures. */
	private final String base;
	private Store.User me;

	Api(Store store, Map<String, String> params, Map<String, byte[]> files, String base) {
		this.store = store;
		this.p = params;
		this.files = files;
		this.base = base;
	}

	JSONObject answer() throws JSONException {
		String action = String.valueOf(p.get("action"));
		if (action.equals("register")) return register();
		if (action.equals("login")) return login();
		if (action.equals("activate")) return activate();
		if (action.equals("gcmUnregister")) {
			for (Store.User u : store.users) u.devices.remove(param("udid"), param("registration_id"));
			return ok(null);
		}

		me = store.byToken(p.get("auth"));
		if (me == null) return error("ERROR_NOT_LOGGED", "Please log in.");
		if (!me.active) return error("ERROR_AUTH_INACTIVE", "Your account is not activated yet.");
		me.online = true;
		if (p.containsKey("lat") && p.containsKey("lng")) {
			me.lat = Double.valueOf(p.get("lat"));
			me.lng = Double.valueOf(p.get("lng"));
		}
		if (action.equals("lists")) return ok(lists());
		if (action.equals("edit")) return edit();
		if (action.equals("list")) return list();
		if (action.equals("search")) return search();
		if (action.equals("user")) return user();
		if (action.equals("messages")) return messages();
		if (action.equals("msg")) return msg();
		if (action.equals("picSelect")) return picSelect();
		if (action.equals("myprofile")) return ok(profile(me));
		if (action.equals("premium")) return premium();
		if (action.equals("status")) return status();
		if (action.equals("editPics")) return editPics();
		if (action.equals("places")) return places();
		if (action.equals("placesmap")) return placesMap();
		if (action.equals("place") || action.equals("placeJoin") || action.equals("placeOutgo")) return place(action);
		if (action.equals("placeUsers")) return placeUsers();
		if (action.equals("gcmRegister")) {
			me.devices.put(param("udid"), param("registration_id"));
			return ok(null);
		}
		return error("ERROR_ACTION", "Unknown action: " + action);
	}

	private JSONObject register() throws JSONException {
		String name = param("user_name"), email = param("user_email"), pass = param("pass");
		if (name.length() < 2 || email.length() < 2 || pass.length() < 2)
			return error("ERROR_REGISTER", "Fill in all fields.");
		if (!name.matches("[A-Za-z0-9_.-]+"))
			return error("ERROR_REGISTER", "A user name may hold only letters, digits and . _ -");
		if (!email.matches("[^@\\s]+@[^@\\s]+"))
			return error("ERROR_REGISTER", "This is not an e-mail address.");
		if (store.byName(name) != null) return error("ERROR_REGISTER", "This user name is taken.");
		if (store.byEmail(email) != null) return error("ERROR_REGISTER", "This e-mail address is already registered.");
		Store.User u = store.add(name, email, pass);
		System.out.println("Activation code for " + email + ": " + u.code);
		return ok(new JSONObject().put("auth", store.newToken(u)));
	}

	private JSONObject login() throws JSONException {
		String login = param("login");
		Store.User u = store.byEmail(login);
		if (u == null) u = store.byName(login);
		if (u == null || !u.passHash.equals(param("pass")))
			return error("ERROR_LOGIN", "Wrong e-mail or password.");
		if (!u.active) return error("ERROR_AUTH_INACTIVE", "Your account is not activated yet.");
		me = u;
		return ok(new JSONObject().put("auth", store.newToken(u)));
	}

	/** The account comes from the token, else from the e-mail address. */
	private JSONObject activate() throws JSONException {
		Store.User u = store.byToken(p.get("auth"));
		if (u == null) u = store.byEmail(param("user_email"));
		if (u == null) return error("ERROR_ACTIVATION", "Unknown account.");
		if (!u.code.equals(param("code").trim())) return error("ERROR_ACTIVATION", "Wrong activation code.");
		u.active = true;
		me = u;
		String token = store.byToken(p.get("auth")) == u ? p.get("auth") : store.newToken(u);
		return ok(new JSONObject().put("auth", token));
	}

	private static JSONArray lists() throws JSONException {
		JSONArray a = new JSONArray();
		for (String[] l : Store.LISTS) a.put(new JSONObject().put("key", l[0]).put("title", l[1]).put("radar", l[2]));
		return a;
	}

	private JSONObject list() throws JSONException {
		String key = param("key");
		List<Store.User> found = new ArrayList<Store.User>();
		for (Store.User u : store.users) if (u != me && u.active) found.add(u);
		if (key.equals("online")) found.removeIf(u -> !u.online);
		else if (key.equals("new")) Collections.reverse(found);
		else if (key.equals("favorites")) found.retainAll(me.favorites);
		else if (key.equals("nearby")) {
			found.removeIf(u -> km(u) < 0);
			found.sort(Comparator.comparingDouble(this::km));
		} else return error("ERROR_LIST", "Unknown list.");
		JSONArray a = new JSONArray();
		for (Store.User u : found) a.put(item(u, key.equals("nearby") ? distance(u) : desc(u)));
		return ok(a);
	}

	/** The saved criteria, with these defaults, under the names the app posts. */
	private static final String[][] SEARCH = {{"country", "0"}, {"region", "0"}, {"target", "0"}, {"sort", "1"},
		{"age_from", "18"}, {"age_to", "130"}, {"foto", "0"}, {"online", "0"}, {"phrase", ""}};

	/** Without criteria posted, the form; with them (a post has a phrase), saved and the result too. */
	private JSONObject search() throws JSONException {
		boolean posted = p.containsKey("phrase");
		Map<String, String> c = me.search;
		for (String[] e : SEARCH) {
			if (posted && p.containsKey(e[0])) c.put(e[0], param(e[0]).trim());
			if (!c.containsKey(e[0])) c.put(e[0], e[1]);
		}
		Set<String> countries = ids(c.get("country")), regions = ids(c.get("region")), targets = ids(c.get("target"));
		int from = Integer.parseInt(c.get("age_from")), to = Integer.parseInt(c.get("age_to"));
		JSONObject b = new JSONObject();
		b.put("country", shown(Store.SEARCH_COUNTRIES, countries)).put("countries", options(Store.SEARCH_COUNTRIES, countries));
		b.put("region", shown(Store.REGIONS, regions)).put("regions", options(Store.REGIONS, regions));
		b.put("target", shown(Store.TARGETS, targets)).put("targets", options(Store.TARGETS, targets));
		b.put("sort", Store.desc(Store.SORTS, c.get("sort"))).put("sorts", options(Store.SORTS, null));
		b.put("age", from + " \u2013 " + to + " years old");
		b.put("foto", c.get("foto")).put("online", c.get("online")).put("phrase", c.get("phrase"));
		if (!posted) return ok(b);

		String phrase = c.get("phrase").toLowerCase(Locale.ROOT);
		List<Store.User> found = new ArrayList<Store.User>();
		for (Store.User u : store.users) {
			int age = age(u);
			if (u == me || !u.active) continue;
			if (!countries.contains("0") && !countries.contains(u.profile.get("user_country"))) continue;
			if (!regions.contains("0") && !regions.contains(u.profile.get("user_region"))) continue;
			if (!targets.contains("0") && !targets.contains(String.valueOf(u.status + 1))) continue;
			if ((from > 18 || to < 130) && (age < from || age > to)) continue;
			if (c.get("foto").equals("1") && thumb(u).isEmpty()) continue;
			if (c.get("online").equals("1") && !u.online) continue;
			if (!(u.name + " " + city(u) + " " + u.statusText).toLowerCase(Locale.ROOT).contains(phrase)) continue;
			found.add(u);
		}
		if (c.get("sort").equals("2")) Collections.reverse(found);
		else if (c.get("sort").equals("3")) found.sort(Comparator.comparingInt(Api::age));
		else found.sort(Comparator.comparing(u -> !u.online));
		JSONArray result = new JSONArray();
		for (Store.User u : found) result.put(item(u, desc(u)));
		return ok(b.put("result", result));
	}

	/** A user's profile, with what favorite or footprint asks for done first. */
	private JSONObject user() throws JSONException {
		Store.User u = store.byName(param("user_name"));
		if (u == null || !u.active) return error("ERROR_USER", "There is no such user.");
		String footprint = p.get("footprint");
		if (footprint != null && !me.premium()) return error("ERROR_PREMIUM", "Footprints are for premium users.");
		if (footprint != null && Store.desc(Store.FOOTPRINTS, footprint) == null) return error("ERROR_USER", "Unknown footprint.");
		if (u != me) {
			if (param("favorite").equals("add")) me.favorites.add(u);
			if (param("favorite").equals("del")) me.favorites.remove(u);
			if (footprint != null) u.footprints.put(me, footprint);
		}
		JSONObject b = profile(u).put("favorite", me.favorites.contains(u) ? "1" : "0");
		JSONArray footprints = new JSONArray();
		for (String[] f : Store.FOOTPRINTS)
			footprints.put(new JSONObject().put("id", f[0]).put("desc", f[1]).put("thumb", url(store.footprintPics.get(f[0]))));
		String left = u.footprints.get(me);
		b.put("footprints", footprints).put("footprint", new JSONObject()
			.put("desc", left == null ? "" : Store.desc(Store.FOOTPRINTS, left))
			.put("thumb", left == null ? "" : url(store.footprintPics.get(left))));
		return ok(b);
	}

	/**
	 * How long my premium is valid; a purchase (orderId, productId) that is not counted yet extends
	 * it by its product's days. Google's signature can't be checked here: the key is Google's.
	 */
	private JSONObject premium() throws JSONException {
		String msg = null;
		if (p.containsKey("orderId")) {
			String days = Store.desc(Store.PRODUCTS, param("productId"));
			if (days == null || param("orderId").isEmpty()) return error("ERROR_PREMIUM", "Unknown purchase.");
			if (store.orders.add(param("orderId"))) {
				me.premiumUntil = Math.max(me.premiumUntil, System.currentTimeMillis()) + Long.parseLong(days) * 24 * 3600 * 1000;
				msg = "Thank you! Premium is active for " + days + " more days.";
			}
		}
		String time = me.premium() ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(me.premiumUntil)) : "-";
		JSONObject b = new JSONObject().put("time", time);
		return ok(msg == null ? b : b.put("msg", msg));
	}

	private String lang() {
		return NOT_SET.containsKey(p.get("lang")) ? p.get("lang") : "en";
	}

	private String notSet() {
		return NOT_SET.get(lang());
	}

	/** My status, by the index the app posts, and its text. */
	private JSONObject status() throws JSONException {
		int status = p.containsKey("user_status") && param("user_status").matches("[0-4]") ? Integer.parseInt(param("user_status")) : -1;
		if (status < 0) return error("ERROR_STATUS", "Choose a status.");
		me.status = status;
		me.statusText = param("user_statustext");
		return ok(new JSONObject());
	}

	/**
	 * My pictures; profil makes one the profile picture, delete removes one, and an uploaded image
	 * is added. The stand-in does not moderate: uploads are checked at once.
	 */
	private JSONObject editPics() throws JSONException {
		String toast = null;
		if (files.containsKey("image")) {
			store.addPic(me, files.get("image"));
			toast = "Picture added.";
		} else if (p.containsKey("profil") || p.containsKey("delete")) {
			Store.Pic pic = own(p.containsKey("profil") ? param("profil") : param("delete"));
			if (pic == null) return error("ERROR_EDIT", "This is not your picture.");
			if (p.containsKey("profil")) {
				if (!pic.checked) return error("ERROR_EDIT", "This picture is not checked yet.");
				me.profilePic = pic;
			} else {
				me.pics.remove(pic);
				if (me.profilePic == pic) me.profilePic = null;
			}
		}
		JSONArray pics = new JSONArray();
		for (Store.Pic pic : me.pics)
			pics.put(pic(pic, "").put("id", String.valueOf(pic.id)).put("checked", pic.checked ? "1" : "0")
				.put("profil", pic == me.profilePic ? "1" : "0"));
		JSONObject b = new JSONObject().put("pics", pics);
		return ok(toast == null ? b : b.put("toast", toast));
	}

	/** My picture with this id, or null. */
	private Store.Pic own(String id) {
		Store.Pic pic = id.matches("\\d{1,9}") ? store.pics.get(Integer.valueOf(id)) : null;
		return pic != null && me.pics.contains(pic) ? pic : null;
	}

	/** My conversations, the latest first: each with its last message and my unread count. */
	private JSONObject messages() throws JSONException {
		List<Store.User> partners = new ArrayList<Store.User>();
		for (int i = store.msgs.size() - 1; i >= 0; i--) {
			Store.Msg m = store.msgs.get(i);
			Store.User other = m.from == me ? m.to : m.to == me ? m.from : null;
			if (other != null && !partners.contains(other)) partners.add(other);
		}
		JSONArray a = new JSONArray();
		for (Store.User u : partners) {
			Store.Msg last = null;
			int unread = 0;
			for (Store.Msg m : store.msgs)
				if (between(m, u)) {
					last = m;
					if (m.to == me && !m.read) unread++;
				}
			a.put(item(u, desc(u)).put("txt", last.text).put("time", time(last)).put("count", String.valueOf(unread))
				.put("read", last.read ? "1" : "0"));
		}
		return ok(a);
	}

	/**
	 * The conversation with user_name, whose messages to me are now read; a post (user_name in its
	 * body) sends pm_text with the picture imageid or the uploaded image first.
	 */
	private JSONObject msg() throws JSONException {
		Store.User u = store.byName(param("user_name"));
		if (u == null || !u.active || u == me) return error("ERROR_USER", "There is no such user.");
		if (p.containsKey("pm_text")) {
			Store.Pic pic = null;
			if (files.containsKey("image")) pic = store.addPic(me, files.get("image"));
			else if (p.containsKey("imageid")) {
				pic = own(param("imageid"));
				if (pic == null) return error("ERROR_MSG", "This is not your picture.");
			}
			if (param("pm_text").trim().isEmpty() && pic == null) return error("ERROR_MSG", "Write something first.");
			Store.Msg m = new Store.Msg(me, u, param("pm_text"));
			if (pic != null) m.pics.add(pic);
			store.msgs.add(m);
		}
		JSONArray list = new JSONArray();
		for (Store.Msg m : store.msgs) {
			if (!between(m, u)) continue;
			if (m.to == me) m.read = true;
			JSONArray pics = new JSONArray();
			for (Store.Pic pic : m.pics) pics.put(pic(pic, ""));
			list.put(new JSONObject().put("user_name", m.from.name).put("txt", m.text).put("time", time(m)).put("pic", pics));
		}
		return ok(new JSONObject().put("user_name", u.name).put("online", u.online ? "1" : "0").put("desc", desc(u))
			.put("distance", distance(u)).put("pic", thumb(u)).put("list", list));
	}

	/** My pictures to pick from; checkedOnly leaves out those not yet checked. */
	private JSONObject picSelect() throws JSONException {
		JSONArray a = new JSONArray();
		for (Store.Pic pic : me.pics)
			if (pic.checked || !param("checkedOnly").equals("1"))
				a.put(pic(pic, "").put("id", String.valueOf(pic.id)));
		return ok(a);
	}

	/** The places, the nearest first when I am located. */
	private JSONObject places() throws JSONException {
		List<Store.Place> found = new ArrayList<Store.Place>(store.places);
		if (me.lat != null) found.sort(Comparator.comparingDouble(pl -> km(me.lat, me.lng, pl.lat, pl.lng)));
		JSONArray a = new JSONArray();
		for (Store.Place pl : found)
			a.put(new JSONObject().put("place_id", pl.id).put("place_name", pl.name).put("place_city", pl.city)
				.put("place_count", String.valueOf(pl.visitors.size())).put("place_countNow", String.valueOf(now(pl).size()))
				.put("distance", distance(pl)).put("pic", url(pl.pics.get(0))));
		return ok(a);
	}

	/** All places on the map; show marks the one I am checked in at. */
	private JSONObject placesMap() throws JSONException {
		JSONArray a = new JSONArray();
		for (Store.Place pl : store.places)
			a.put(new JSONObject().put("place_id", pl.id).put("place_name", pl.name).put("place_city", pl.city)
				.put("place_lat", String.valueOf(pl.lat)).put("place_lng", String.valueOf(pl.lng)).put("show", pl.isNow(me) ? "1" : "0"));
		return ok(a);
	}

	/** A place; placeJoin checks me in for time minutes (and out of any other), placeOutgo out. */
	private JSONObject place(String action) throws JSONException {
		Store.Place pl = store.place(param("id"));
		if (pl == null) return error("ERROR_PLACE", "There is no such place.");
		if (action.equals("placeJoin")) {
			if (Store.desc(Store.TIMES, param("time")) == null) return error("ERROR_PLACE", "Choose how long you stay.");
			for (Store.Place other : store.places) other.until.remove(me);
			pl.until.put(me, System.currentTimeMillis() + Long.parseLong(param("time")) * 60000);
			pl.visitors.add(me);
		}
		if (action.equals("placeOutgo")) pl.until.remove(me);
		JSONArray pics = new JSONArray(), times = new JSONArray();
		for (Store.Pic pic : pl.pics) pics.put(pic(pic, pl.name));
		for (String[] t : Store.TIMES) times.put(new JSONObject().put("time", t[0]).put("desc", t[1]));
		return ok(new JSONObject().put("place_id", pl.id).put("place_name", pl.name).put("place_city", pl.city)
			.put("place_desc", pl.desc).put("place_count", String.valueOf(pl.visitors.size()))
			.put("place_countNow", String.valueOf(now(pl).size())).put("pic_count", String.valueOf(pl.pics.size()))
			.put("distance", distance(pl)).put("isNow", pl.isNow(me) ? "1" : "0").put("place_lat", String.valueOf(pl.lat))
			.put("place_lng", String.valueOf(pl.lng)).put("pic", pics).put("times", times));
	}

	/** Who is at a place now (mode now), or was ever (all). */
	private JSONObject placeUsers() throws JSONException {
		Store.Place pl = store.place(param("id"));
		if (pl == null) return error("ERROR_PLACE", "There is no such place.");
		JSONArray a = new JSONArray();
		for (Store.User u : param("mode").equals("now") ? now(pl) : new ArrayList<Store.User>(pl.visitors)) a.put(item(u, desc(u)));
		return ok(a);
	}

	private static List<Store.User> now(Store.Place pl) {
		List<Store.User> now = new ArrayList<Store.User>();
		for (Store.User u : pl.visitors) if (pl.isNow(u)) now.add(u);
		return now;
	}

	private String distance(Store.Place pl) {
		return distance(pl.lat, pl.lng);
	}

	/** Whether m is of my conversation with u. */
	private boolean between(Store.Msg m, Store.User u) {
		return m.from == u && m.to == me || m.from == me && m.to == u;
	}

	private static String time(Store.Msg m) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.time));
	}

	/** A profile as seen by me: others see only checked pictures, and at least a placeholder. */
	private JSONObject profile(Store.User u) throws JSONException {
		int unread = 0, count = 0;
		for (Store.Msg m : store.msgs) {
			if (between(m, u)) count++;
			if (m.from == u && m.to == me && !m.read) unread++;
		}
		int age = age(u);
		JSONObject b = new JSONObject().put("user_name", u.name).put("online", u.online ? "1" : "0");
		b.put("age", age < 0 ? "" : String.valueOf(age)).put("user_city", city(u)).put("distance", u == me ? "" : distance(u));
		b.put("pm_new", String.valueOf(unread)).put("pm_count", String.valueOf(count));
		b.put("user_status", Store.STATUSES.get(lang())[u.status]).put("user_statustext", u.statusText);
		List<Store.Pic> shown = new ArrayList<Store.Pic>(u.pics);
		shown.removeIf(pic -> !pic.checked && u != me);
		if (shown.remove(u.profilePic)) shown.add(0, u.profilePic);
		JSONArray pics = new JSONArray();
		for (Store.Pic pic : shown) pics.put(pic(pic, ""));
		b.put("pic_count", String.valueOf(pics.length()));
		if (pics.length() == 0) pics.put(new JSONObject().put("thumb", "").put("uri", "").put("desc", ""));
		b.put("pic", pics);
		Map<String, String> f = u.profile;
		String birth = f.get("user_birth"), height = f.get("user_height"), weight = f.get("user_weight");
		JSONArray detail = new JSONArray();
		detail.put(group("Looking for", "search", "Status", Store.STATUSES.get(lang())[u.status]));
		detail.put(group("Sex", "sex", "Role", Store.desc(Store.ROLES, f.get("user_role")),
			"Safe sex", Store.desc(Store.SAFES, f.get("user_safe_sex")), "Size", Store.desc(Store.PENISES, f.get("user_penis")),
			"Preferences", shown(Store.SEXES, ids(f.get("user_sexes")))));
		detail.put(group("How I look", "look", "Height", height == null ? null : height + " cm",
			"Weight", weight == null ? null : weight + " kg", "Style", Store.desc(Store.STYLES, f.get("user_image"))));
		detail.put(group("About me", "cv", "Born", birth == null ? null : birth.substring(0, 4),
			"Country", Store.desc(Store.COUNTRIES, f.get("user_country")), "Region", Store.desc(Store.REGIONS, f.get("user_region")),
			"City", f.get("user_city")));
		return b.put("detail", detail);
	}

	/** A detail group: its name, key and the label-value pairs whose value is set. */
	private static JSONObject group(String name, String key, String... pairs) throws JSONException {
		JSONArray items = new JSONArray();
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null && !pairs[i + 1].isEmpty() && !pairs[i + 1].equals("-"))
				items.put(new JSONObject().put("label", pairs[i]).put("value", pairs[i + 1]));
		return new JSONObject().put("name", name).put("key", key).put("items", items);
	}

	/** A user as the lists show one. */
	private JSONObject item(Store.User u, String desc) throws JSONException {
		return new JSONObject().put("user_name", u.name).put("desc", desc).put("pic", thumb(u)).put("online", u.online ? "1" : "0");
	}

	/** "age, city", each when known. */
	private static String desc(Store.User u) {
		int age = age(u);
		return age < 0 ? city(u) : city(u).isEmpty() ? String.valueOf(age) : age + ", " + city(u);
	}

	private static String city(Store.User u) {
		String city = u.profile.get("user_city");
		return city == null ? "" : city;
	}

	/** Age in years, or -1 when the birth date is not set. */
	static int age(Store.User u) {
		Date birth = parseDate(u.profile.get("user_birth"));
		if (birth == null) return -1;
		Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
		b.setTime(birth);
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		return now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
	}

	/** The address of u's profile picture, or "" when it has none others may see. */
	private String thumb(Store.User u) {
		return u.profilePic == null || !u.profilePic.checked ? "" : url(u.profilePic);
	}

	/** A picture as the app reads one: its address as thumb and uri, and desc. */
	private JSONObject pic(Store.Pic pic, String desc) throws JSONException {
		return new JSONObject().put("thumb", url(pic)).put("uri", url(pic)).put("desc", desc);
	}

	String url(Store.Pic pic) {
		return base + "/img/" + pic.id;
	}

	/** Kilometres from me to u, or -1 when either place is unknown. */
	private double km(Store.User u) {
		return me.lat == null || u.lat == null ? -1 : km(me.lat, me.lng, u.lat, u.lng);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String distance(Store.User u) {
		return u.lat == null ? "" : distance(u.lat, u.lng);
	}

	/** How far lat, lng is from me, or "" when I am not located. */
	private String distance(double lat, double lng) {
		return me.lat == null ? "" : String.format(Locale.ROOT, "%.1f km", km(me.lat, me.lng, lat, lng));
	}

	static final String[] FIELDS = {"user_birth", "user_country", "user_region", "user_city", "user_height",
		"user_weight", "user_image", "user_role", "user_safe_sex", "user_penis", "user_sexes"};

	/**
	 * Without a field to save, the profile; with one, that field is checked and saved first. A
	 * picture (an upload, or imageid of a checked one of mine) becomes the profile picture.
	 */
	private JSONObject edit() throws JSONException {
		if (files.containsKey("image")) me.profilePic = store.addPic(me, files.get("image"));
		else if (p.containsKey("imageid")) {
			Store.Pic pic = own(param("imageid"));
			if (pic == null || !pic.checked) return error("ERROR_EDIT", "Choose one of your checked pictures.");
			me.profilePic = pic;
		}
		for (String key : FIELDS) {
			if (!p.containsKey(key)) continue;
			String v = param(key).trim(), err = check(key, v);
			if (err != null) return error("ERROR_EDIT", err);
			me.profile.put(key, v);
			break;
		}

		Map<String, String> f = me.profile;
		String birth = f.get("user_birth");
		JSONObject b = new JSONObject();
		b.put("user_birth", birth == null ? notSet() : birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6));
		b.put("user_birth_year", birth == null ? "" : birth.substring(0, 4));
		b.put("user_birth_month", birth == null ? "" : String.valueOf(Integer.parseInt(birth.substring(4, 6))));
		b.put("user_birth_day", birth == null ? "" : String.valueOf(Integer.parseInt(birth.substring(6))));
		for (Map.Entry<String, String[][]> c : Store.CHOICES.entrySet()) {
			b.put(c.getKey(), shown(c.getValue(), f.get(c.getKey())));
			b.put(OPTIONS.get(c.getKey()), options(c.getValue(), null));
		}
		b.put("user_city", f.containsKey("user_city") ? f.get("user_city") : "");
		b.put("user_height", f.containsKey("user_height") ? f.get("user_height") : "0");
		b.put("user_weight", f.containsKey("user_weight") ? f.get("user_weight") : "0");
		b.put("pic", me.profilePic == null ? "" : url(me.profilePic));
		b.put("pic_status", me.profilePic == null || me.profilePic.checked ? "" : "waiting for moderation");
		Set<String> sexes = ids(f.get("user_sexes"));
		StringBuilder shownSexes = new StringBuilder();
		for (String id : sexes) shownSexes.append(shownSexes.length() > 0 ? ", " : "").append(Store.desc(Store.SEXES, id));
		b.put("user_sexes", sexes.isEmpty() ? notSet() : shownSexes.toString());
		b.put("sexes", options(Store.SEXES, sexes));
		return ok(b);
	}

	/** The name of each catalogue in the edit reply. */
	private static final Map<String, String> OPTIONS = new HashMap<String, String>();
	static {
		OPTIONS.put("user_country", "countries");
		OPTIONS.put("user_region", "regions");
		OPTIONS.put("user_image", "user_images");
		OPTIONS.put("user_role", "roles");
		OPTIONS.put("user_safe_sex", "safes");
		OPTIONS.put("user_penis", "penises");
	}

	/** Why v can't be saved under key, or null. */
	private static String check(String key, String v) {
		if (Store.CHOICES.containsKey(key))
			return Store.desc(Store.CHOICES.get(key), v) == null ? "Unknown choice." : null;
		if (key.equals("user_birth")) return parseDate(v) == null ? "Not a valid date." : null;
		if (key.equals("user_height")) return range(v, 50, 255);
		if (key.equals("user_weight")) return range(v, 40, 255);
		if (key.equals("user_sexes"))
			for (String id : ids(v)) if (Store.desc(Store.SEXES, id) == null) return "Unknown choice.";
		return null;
	}

	private static Set<String> ids(String joined) {
		Set<String> ids = new LinkedHashSet<String>();
		if (joined != null) for (String id : joined.split(",")) if (!id.isEmpty()) ids.add(id);
		return ids;
	}

	private static String range(String v, int min, int max) {
		try {
			int n = Integer.parseInt(v);
			if (n >= min && n <= max) return null;
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		return "Choose a value from " + min + " to " + max + ".";
	}

	private String shown(String[][] catalogue, String id) {
		String d = Store.desc(catalogue, id);
		return d == null ? notSet() : d;
	}

	/** The descs of the chosen entries, joined as the app joins them. */
	private static String shown(String[][] catalogue, Set<String> chosen) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : catalogue) if (chosen.contains(e[0])) sb.append(sb.length() > 0 ? ", " : "").append(e[1]);
		return sb.toString();
	}

	/** {id, desc} each, with "checked" when checked is given. */
	private static JSONArray options(String[][] catalogue, Set<String> checked) throws JSONException {
		JSONArray a = new JSONArray();
		for (String[] e : catalogue) {
			JSONObject o = new JSONObject().put("id", e[0]).put("desc", e[1]);
			if (checked != null) o.put("checked", checked.contains(e[0]) ? "1" : "0");
			a.put(o);
		}
		return a;
	}

	/** A yyyyMMdd date in the past, else null. */
	private static Date parseDate(String v) {
		if (v == null || !v.matches("\\d{8}")) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		f.setLenient(false);
		try {
			Date d = f.parse(v);
			return d.before(new Date()) ? d : null;
		} catch (ParseException e) {
			return null;
		}
	}

	private String param(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** An ok reply; the head tells the logged-in user's state, and the lists when the app's differ. */
	private JSONObject ok(Object body) throws JSONException {
		JSONObject head = new JSONObject().put("status", "ok");
		if (me != null) {
			head.put("user_name", me.name);
			head.put("premium", me.premium() ? "1" : "0");
			int unread = 0;
			for (Store.Msg m : store.msgs) if (m.to == me && !m.read) unread++;
			head.put("pm_new_count", String.valueOf(unread));
			if (!Store.listsHash().equals(p.get("listsHash")))
				head.put("lists", lists()).put("listsHash", Store.listsHash());
		}
		return new JSONObject().put("head", head).put("body", body);
	}

	static JSONObject error(String code, String message) {
		try {
			JSONObject head = new JSONObject().put("status", "error").put("error", code).put("errormsg", message);
			return new JSONObject().put("head", head);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}

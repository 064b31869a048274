/*
 * The actions of the backend stand-in (see ApiServer), each answered from the Store. Every reply
 * has a "head" with the status; errors carry a code and a message the app shows.
 */
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Api {
	/** What the app shows for a field that is not filled in: its label_not_set. */
	static final String NOT_SET = "not set";

	private final Store store;
	private final Map<String, String> p;
	private Store.User me;

	Api(Store store, Map<String, String> params) {
		this.store = store;
		this.p = params;
	}

	JSONObject answer() throws JSONException {
		String action = String.valueOf(p.get("action"));
		if (action.equals("register")) return register();
		if (action.equals("login")) return login();
		if (action.equals("activate")) return activate();

		me = store.byToken(p.get("auth"));
		if (me == null) return error("ERROR_NOT_LOGGED", "Please log in.");
		if (!me.active) return error("ERROR_AUTH_INACTIVE", "Your account is not activated yet.");
		if (action.equals("lists")) return ok(lists());
		if (action.equals("edit")) return edit();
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

	static final String[] FIELDS = {"user_birth", "user_country", "user_region", "user_city", "user_height",
		"user_weight", "user_image", "user_role", "user_safe_sex", "user_penis", "user_sexes"};

	/** Without a field to save, the profile; with one, that field is checked and saved first. */
	private JSONObject edit() throws JSONException {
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
		b.put("user_birth", birth == null ? NOT_SET : birth.substring(0, 4) + "-" + birth.substring(4, 6) + "-" + birth.substring(6));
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
		b.put("pic", "");
		b.put("pic_status", "");
		Set<String> sexes = ids(f.get("user_sexes"));
		StringBuilder shownSexes = new StringBuilder();
		for (String id : sexes) shownSexes.append(shownSexes.length() > 0 ? ", " : "").append(Store.desc(Store.SEXES, id));
		b.put("user_sexes", sexes.isEmpty() ? NOT_SET : shownSexes.toString());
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

	private static String shown(String[][] catalogue, String id) {
		String d = Store.desc(catalogue, id);
		return d == null ? NOT_SET : d;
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
			head.put("premium", me.premium ? "1" : "0");
			head.put("pm_new_count", "0");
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

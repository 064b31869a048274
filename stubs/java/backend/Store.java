/*
 * The data of the backend stand-in (see ApiServer): accounts, their tokens and profiles, and the
 * option catalogues the profile is filled in from, and the pictures, which it serves itself. It
 * lives in memory, from a seed of users spread over a few cities.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Store {
	/** The salt the app adds to a password before it hashes it for "login". */
	static final String SALT = "YOUR_PASSWORD_SALT";

	static final String[][] LISTS = {
		{"online", "Online", "0"}, {"new", "New", "0"}, {"nearby", "Nearby", "1"}, {"favorites", "Favourites", "0"}};
	static final String[][] COUNTRIES = {{"1", "Polska"}, {"2", "Deutschland"}, {"3", "United Kingdom"}, {"4", "Other"}};
	static final String[][] REGIONS = {{"0", "-"}, {"1", "dolnośląskie"}, {"2", "kujawsko-pomorskie"},
		{"3", "lubelskie"}, {"4", "lubuskie"}, {"5", "łódzkie"}, {"6", "małopolskie"}, {"7", "mazowieckie"},
		{"8", "opolskie"}, {"9", "podkarpackie"}, {"10", "podlaskie"}, {"11", "pomorskie"}, {"12", "śląskie"},
		{"13", "świętokrzyskie"}, {"14", "warmińsko-mazurskie"}, {"15", "wielkopolskie"}, {"16", "zachodniopomorskie"}};
	static final String[][] STYLES = {{"1", "casual"}, {"2", "sporty"}, {"3", "elegant"}, {"4", "alternative"}};
	static final String[][] ROLES = {{"1", "top"}, {"2", "bottom"}, {"3", "versatile"}};
	static final String[][] SAFES = {{"1", "always"}, {"2", "sometimes"}, {"3", "to discuss"}};
	static final String[][] PENISES = {{"1", "small"}, {"2", "medium"}, {"3", "large"}};
	static final String[][] SEXES = {{"1", "kissing"}, {"2", "oral"}, {"3", "anal"}, {"4", "massage"}};
	/** The status a user gives, by the index the app posts, in each language: the app's option_* texts. */
	static final Map<String, String[]> STATUSES = new HashMap<String, String[]>();
	static {
		STATUSES.put("en", new String[] {"meeting", "sex", "talk", "relationship", "I don't know"});
		STATUSES.put("pl", new String[] {"spotkanie", "seks", "rozmowa", "związek", "nie wiem"});
		STATUSES.put("de", new String[] {"Treffen", "Sex", "Gespräch", "Beziehung", "weiß nicht"});
	}
	/** Premium days that each product buys. */
	static final String[][] PRODUCTS = {{"mobile.extra.5", "5"}, {"mobile.extra.30", "30"}, {"mobile.extra.180", "180"}};
	/** Search: whom one looks for, by status (id - 1); "0" is everyone. */
	static final String[][] TARGETS = {{"0", "everyone"}, {"1", "meeting"}, {"2", "sex"}, {"3", "talk"}, {"4", "relationship"}};
	static final String[][] SORTS = {{"1", "last active"}, {"2", "newest"}, {"3", "youngest"}};
	static final String[][] SEARCH_COUNTRIES = {{"0", "all countries"}, {"1", "Polska"}, {"2", "Deutschland"},
		{"3", "United Kingdom"}, {"4", "Other"}};
	/** The footprints one can leave on another's profile; each has a picture of its own. */
	static final String[][] FOOTPRINTS = {{"1", "Hello!"}, {"2", "Nice photo"}, {"3", "Let's talk"}};
	/** How long one can check in at a place: {minutes, desc}. */
	static final String[][] TIMES = {{"60", "1 hour"}, {"120", "2 hours"}, {"240", "4 hours"}};
	/** {city, region id, lat, lng} of the seed. */
	static final String[][] CITIES = {{"Warszawa", "7", "52.2297", "21.0122"}, {"Kraków", "6", "50.0647", "19.9450"},
		{"Gdańsk", "11", "54.3520", "18.6466"}, {"Wrocław", "1", "51.1079", "17.0385"}, {"Poznań", "15", "52.4064", "16.9252"}};
	static final String[] NAMES = {"adam", "bartek", "czarek", "darek", "emil", "filip", "grzegorz", "henryk", "igor",
		"jacek", "kamil", "leszek", "michal", "norbert", "olek", "piotr", "rafal", "szymon"};

	/** The profile fields whose value is the id of one of a catalogue's entries. */
	static final Map<String, String[][]> CHOICES = new HashMap<String, String[][]>();
	static {
		CHOICES.put("user_country", COUNTRIES);
		CHOICES.put("user_region", REGIONS);
		CHOICES.put("user_image", STYLES);
		CHOICES.put("user_role", ROLES);
		CHOICES.put("user_safe_sex", SAFES);
		CHOICES.put("user_penis", PENISES);
	}

	static class Pic {
		final int id;
		final User owner;
		final byte[] data;
		/** Moderated; only checked pictures are shown to others. */
		boolean checked = true;

		Pic(int id, User owner, byte[] data) {
			this.id = id;
			this.owner = owner;
			this.data = data;
		}
	}

	static class Msg {
		final User from, to;
		final String text;
		final long time = System.currentTimeMillis();
		final List<Pic> pics = new ArrayList<Pic>();
		boolean read;

		Msg(User from, User to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	static class Place {
		final String id, name, city, desc;
		final double lat, lng;
		final List<Pic> pics = new ArrayList<Pic>();
		/** Who is checked in, until when (ms). */
		final Map<User, Long> until = new HashMap<User, Long>();
		/** Everyone who ever checked in. */
		final Set<User> visitors = new LinkedHashSet<User>();

		Place(String id, String name, String city, String desc, double lat, double lng) {
			this.id = id;
			this.name = name;
			this.city = city;
			this.desc = desc;
			this.lat = lat;
			this.lng = lng;
		}

		boolean isNow(User u) {
			Long t = until.get(u);
			return t != null && t > System.currentTimeMillis();
		}
	}

	static class User {
		String name, email, passHash, code;
		boolean active, online;
		/** Premium until then (ms). */
		long premiumUntil;
		/** The last location the app sent, or null. */
		Double lat, lng;
		int status = 4;
		String statusText = "";
		final List<Pic> pics = new ArrayList<Pic>();
		Pic profilePic;
		final Set<User> favorites = new LinkedHashSet<User>();
		/** The footprint (id) each other user last left here. */
		final Map<User, String> footprints = new HashMap<User, String>();
		/** Saved search criteria, under the names the app posts. */
		final Map<String, String> search = new HashMap<String, String>();
		boolean premium() {
			return premiumUntil > System.currentTimeMillis();
		}

		/** GCM registrations: registration id by device id. */
		final Map<String, String> devices = new HashMap<String, String>();
		/**
		 * Under the names the app posts them: user_birth (yyyyMMdd), user_city, user_height,
		 * user_weight, user_sexes (comma-joined ids) and the CHOICES ids; absent when not set.
		 */
		final Map<String, String> profile = new HashMap<String, String>();
	}

	final List<User> users = new ArrayList<User>();
	final Map<String, User> tokens = new HashMap<String, User>();
	final Map<Integer, Pic> pics = new HashMap<Integer, Pic>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Place> places = new ArrayList<Place>();
	/** The purchases already counted, by order id. */
	final Set<String> orders = new HashSet<String>();
	/** The picture of each footprint, by its id. */
	final Map<String, Pic> footprintPics = new HashMap<String, Pic>();
	private final SecureRandom random = new SecureRandom();

	Store() {
		// Two places in each city, a few hundred metres apart, each with a picture.
		for (int i = 0; i < 2 * CITIES.length; i++) {
			String[] c = CITIES[i % CITIES.length];
			Place pl = new Place(String.valueOf(i + 1), (i < CITIES.length ? "Cafe " : "Club ") + c[0], c[0],
				"A place to meet in " + c[0] + ".", Double.parseDouble(c[2]) + i / CITIES.length * 0.004, Double.parseDouble(c[3]));
			pl.pics.add(addPic(null, image(200 + i)));
			places.add(pl);
		}
		for (String[] f : FOOTPRINTS) footprintPics.put(f[0], addPic(null, image(100 + f[0].hashCode())));
		seed("marek", "marek@example.com", "19850307", 0, false);
		seed("tomek", "tomek@example.com", "19900521", 1, false);
		User jan = seed("jan", "jan@example.com", "19781130", 2, false);
		jan.premiumUntil = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		jan.profilePic = addPic(jan, image(97));
		addPic(jan, image(98)).checked = false;
		// Enough others, with pictures and all over the catalogues, to fill every list.
		for (int i = 0; i < 3 * NAMES.length; i++) {
			String name = NAMES[i % NAMES.length] + (i < NAMES.length ? "" : String.valueOf(i / NAMES.length + 1));
			String birth = String.format("%d%02d%02d", 1960 + (i * 7) % 45, 1 + i % 12, 1 + i % 28);
			User u = seed(name, name + "@example.com", birth, i % CITIES.length, i % 5 != 4);
			u.online = i % 3 == 0;
			u.status = i % 5;
			if (i % 4 == 0) u.statusText = "Anyone for a coffee in " + CITIES[i % CITIES.length][0] + "?";
			if (i % 2 == 0 && u.profilePic != null) addPic(u, image(users.size() + 50));
		}
	}

	private User seed(String name, String email, String birth, int city, boolean picture) {
		User u = add(name, email, "secret");
		u.active = true;
		u.profile.put("user_birth", birth);
		u.profile.put("user_country", "1");
		u.profile.put("user_region", CITIES[city][1]);
		u.profile.put("user_city", CITIES[city][0]);
		u.lat = Double.parseDouble(CITIES[city][2]) + users.size() * 0.001;
		u.lng = Double.parseDouble(CITIES[city][3]);
		if (picture) u.profilePic = addPic(u, image(users.size()));
		return u;
	}

	/** A new picture of u (null: of the app), shown under its own address. */
	Pic addPic(User u, byte[] data) {
		Pic p = new Pic(pics.size() + 1, u, data);
		pics.put(p.id, p);
		if (u != null) u.pics.add(p);
		return p;
	}

	/** A plain picture: one colour, chosen by n. */
	static byte[] image(int n) {
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((n * 0.13f) % 1f, 0.5f, 0.8f);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	User add(String name, String email, String pass) {
		User u = new User();
		u.name = name;
		u.email = email;
		u.passHash = sha1(pass + SALT);
		u.code = String.valueOf(100000 + random.nextInt(900000));
		users.add(u);
		return u;
	}

	Place place(String id) {
		for (Place pl : places) if (pl.id.equals(id)) return pl;
		return null;
	}

	User byEmail(String email) {
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	User byName(String name) {
		for (User u : users) if (u.name.equalsIgnoreCase(name)) return u;
		return null;
	}

	User byToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	String newToken(User u) {
		String token = sha1(u.name + random.nextLong());
		tokens.put(token, u);
		return token;
	}

	/** The hash of the lists, which tells the app whether its pages are current. */
	static String listsHash() {
		StringBuilder sb = new StringBuilder();
		for (String[] l : LISTS) sb.append(String.join("|", l)).append(';');
		return sha1(sb.toString());
	}

	static String desc(String[][] catalogue, String id) {
		for (String[] e : catalogue) if (e[0].equals(id)) return e[1];
		return null;
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

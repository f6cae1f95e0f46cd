package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the hotel-rate service of the room booking (SearchRoomActivity and what follows):
 * {@code /v2/bbliverate/} answers by its posted {@code method}, from {@code data/rooms/hotels.json}
 * (hotels by city, their room types with how many there are, guests, price a night, the rooms
 * already taken on each weekday night, 1 Monday .. 7 Sunday, and the cards each hotel accepts).
 * {@code /apibe/bookReservation.php} (host bbliverate.com) takes the reservation with the card:
 * that is billing, so it is kept but answered unpaid.
 */
final class Rooms {

	private final BackendServer server;
	/** Reservations posted with a card (never paid). */
	final List<Map<String, Object>> reservations = Collections.synchronizedList(new ArrayList<>());

	Rooms(BackendServer server) {
		this.server = server;
	}

	void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		if (path.startsWith("/apibe/")) {
			send(ex, "text/xml; charset=utf-8", reserve(p.get("xml")));
			return;
		}
		String method = p.getOrDefault("method", "");
		if (method.equals("getCities"))
			send(ex, "application/json; charset=utf-8", Json.write(data(cities())));
		else if (method.equals("getAvailablePropertiesByCity"))
			send(ex, "application/json; charset=utf-8", Json.write(data(hotels(p))));
		else if (method.equals("getAvailableRoomByProperty"))
			send(ex, "application/json; charset=utf-8", Json.write(data(rooms(hotel(p.get("property_id")), p))));
		else if (method.equals("getAcceptedCardsByProperty"))
			send(ex, "application/json; charset=utf-8", Json.write(cards(p)));
		else if (method.equals("bookReservationRequest"))
			send(ex, "text/xml; charset=utf-8", reservationRequest(p));
		else
			send(ex, "application/json; charset=utf-8", "{\"code\":\"404\",\"message\":\"no such method\"}");
	}

	/** The cities that have hotels, by name: [{"title"}]. */
	private List<Object> cities() throws IOException {
		TreeSet<String> names = new TreeSet<>();
		for (Map<String, Object> h : server.readList("rooms/hotels.json"))
			names.add(String.valueOf(h.get("city")));
		List<Object> out = new ArrayList<>();
		for (String n : names) {
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("title", n);
			out.add(c);
		}
		return out;
	}

	/** The hotels of the city (and network) with a free room for the dates and guests: [{"id","title","city","rooms_left"}]. */
	private List<Object> hotels(Map<String, String> p) throws IOException {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> h : server.readList("rooms/hotels.json")) {
			if (!String.valueOf(h.get("city")).equalsIgnoreCase(p.getOrDefault("city", "").trim()))
				continue;
			if (p.get("network") != null && !p.get("network").equals(h.get("network")))
				continue;
			List<Object> free = rooms(h, p);
			if (free.isEmpty())
				continue;
			long left = 0;
			for (Object r : free)
				left += (Long) ((Map<?, ?>) r).get("room_left");
			Map<String, Object> o = new LinkedHashMap<>();
			o.put("id", h.get("id"));
			o.put("title", h.get("title"));
			o.put("city", h.get("city"));
			o.put("rooms_left", left);
			out.add(o);
		}
		return out;
	}

	/**
	 * The hotel's room types that hold the guests and have a room free every night of the stay,
	 * with how many are left, the nights and the stay's price: the rows of RoomsListArrayAdapter.
	 */
	private List<Object> rooms(Map<String, Object> hotel, Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		LocalDate in = date(p.get("checkin_date")), until = date(p.get("checkout_date"));
		if (hotel == null || in == null || until == null || !until.isAfter(in))
			return out;
		long nights = ChronoUnit.DAYS.between(in, until);
		long pax = number(p.get("pax"), 1);
		for (Object o : (List<?>) hotel.get("rooms")) {
			Map<?, ?> r = (Map<?, ?>) o;
			long left = free(r, in, until);
			if (left <= 0 || (Long) r.get("pax") < pax)
				continue;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("room_id", r.get("room_id"));
			row.put("uniqueid", r.get("room_id"));
			row.put("title", r.get("title"));
			row.put("text", r.get("text"));
			row.put("pax", r.get("pax"));
			row.put("pax_label", plural((Long) r.get("pax"), "guest", "guests"));
			row.put("room_left", left);
			row.put("room_left_label", left == 1 ? "room left" : "rooms left");
			row.put("days_count", nights);
			row.put("days_count_label", plural(nights, "night", "nights"));
			Map<String, Object> prices = new LinkedHashMap<>();
			prices.put("EUR", total(r, nights));
			row.put("prices", prices);
			row.put("image", "https://api.appbuilder.example/images/" + r.get("image"));
			out.add(row);
		}
		return out;
	}

	/** Rooms of the type free on every night from in to the night before until. */
	private static long free(Map<?, ?> room, LocalDate in, LocalDate until) {
		long free = (Long) room.get("count");
		Map<?, ?> taken = (Map<?, ?>) room.get("taken");
		for (LocalDate d = in; d.isBefore(until); d = d.plusDays(1)) {
			Object t = taken.get(String.valueOf(d.getDayOfWeek().getValue()));
			free = Math.min(free, (Long) room.get("count") - (t == null ? 0 : (Long) t));
		}
		return free;
	}

	/** The cards the hotel takes: a JSON array of names. */
	private List<Object> cards(Map<String, String> p) throws IOException {
		Map<String, Object> h = hotel(p.get("property_id"));
		return h == null ? new ArrayList<>() : new ArrayList<>((List<?>) h.get("cards"));
	}

	/**
	 * The reservation to be confirmed with a card: an XML document with one Room, made from the
	 * posted hotel, room, dates and guest when that room is free then; none when it is not.
	 */
	private String reservationRequest(Map<String, String> p) throws IOException {
		Map<String, Object> h = hotel(p.get("property_id"));
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RoomReservation>");
		for (Object o : h == null ? new ArrayList<>() : rooms(h, p)) {
			Map<?, ?> r = (Map<?, ?>) o;
			if (!r.get("room_id").equals(p.get("room_id")))
				continue;
			b.append("<Room>");
			element(b, "Propertyid", h.get("id"));
			element(b, "Roomid", r.get("room_id"));
			element(b, "Roomname", r.get("title"));
			element(b, "Checkin", date(p.get("checkin_date")));
			element(b, "Checkout", date(p.get("checkout_date")));
			element(b, "Guestname", p.getOrDefault("guest_name", ""));
			element(b, "Pax", number(p.get("pax"), 1));
			element(b, "Total", ((Map<?, ?>) r.get("prices")).get("EUR"));
			element(b, "Currency", "EUR");
			element(b, "Status", p.getOrDefault("status", ""));
			b.append("</Room>");
		}
		return b.append("</RoomReservation>").toString();
	}

	/** Keeps the posted reservation (card number cut to its last four digits, no CVV) and answers unpaid. */
	private String reserve(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(String.valueOf(xml).getBytes(StandardCharsets.UTF_8)));
			NodeList rooms = d.getElementsByTagName("Room");
			for (int i = 0; i < rooms.getLength(); i++) {
				Map<String, Object> r = new LinkedHashMap<>();
				for (Node n = rooms.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
					String v = n.getTextContent();
					if (n.getNodeName().equals("Cardnumber"))
						v = v.length() > 4 ? v.substring(v.length() - 4) : v;
					if (n.getNodeType() == Node.ELEMENT_NODE && !n.getNodeName().equals("Cvv"))
						r.put(n.getNodeName(), v);
				}
				r.put("status", "unpaid");
				reservations.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// billing: the stand-in takes no payment
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RoomUpdateMessage><Errmessage>unpaid</Errmessage></RoomUpdateMessage>";
	}

	private Map<String, Object> hotel(String id) throws IOException {
		for (Map<String, Object> h : server.readList("rooms/hotels.json"))
			if (String.valueOf(h.get("id")).equals(id))
				return h;
		return null;
	}

	/** A date as the app sends it, year-month-day with or without leading zeros; null when it is none. */
	private static LocalDate date(String s) {
		try {
			String[] ymd = s.trim().split("-");
			return LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
		} catch (Exception e) {
			return null;
		}
	}

	private static long number(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static String total(Map<?, ?> room, long nights) {
		return new java.math.BigDecimal(String.valueOf(room.get("price"))).multiply(java.math.BigDecimal.valueOf(nights)).toPlainString();
	}

	private static String plural(long n, String one, String many) {
		return n + " " + (n == 1 ? one : many);
	}

	private static Map<String, Object> data(List<Object> items) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("data", items);
		return m;
	}

	private static void element(StringBuilder b, String name, Object value) {
		b.append('<').append(name).append('>');
		b.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		b.append("</").append(name).append('>');
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}

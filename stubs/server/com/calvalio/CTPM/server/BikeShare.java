// Stand-in for the bike-share proxies of the app's secure API: PBSC (proxies/pbsc/{layerId}/) and
// 8D (proxies/8d/{layerId}/), for the bike-share layers of services.json. Sign-in, sign-up,
// purchases, unlock codes and rentals are kept in memory; the 8D card key is made at the start.
package com.calvalio.CTPM.server;

import static com.calvalio.CTPM.server.ServiceServer.RANDOM;
import static com.calvalio.CTPM.server.ServiceServer.empty;
import static com.calvalio.CTPM.server.ServiceServer.find;
import static com.calvalio.CTPM.server.ServiceServer.json;
import static com.calvalio.CTPM.server.ServiceServer.layer;
import static com.calvalio.CTPM.server.ServiceServer.text;
import static com.calvalio.CTPM.server.ServiceServer.time;
import static com.calvalio.CTPM.server.ServiceServer.token;

import com.calvalio.CTPM.server.ServiceServer.Answer;
import com.calvalio.CTPM.server.ServiceServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public final class BikeShare {
    private static final String UTC = "yyyy-MM-dd HH:mm:ss";

    /** A pass bought: the member, the number of bikes, and the total charged. */
    public static final class Purchase {
        public final String member;
        public final int bikes;
        public final double total;

        Purchase(String member, int bikes, double total) {
            this.member = member;
            this.bikes = bikes;
            this.total = total;
        }
    }

    /** An unlock code given out (a PBSC ride code or an 8D rental pin), by the station it was asked at. */
    public static final class Code {
        public final String station;

        Code(String station) {
            this.station = station;
        }
    }

    public final List<Purchase> purchases = new ArrayList<>();
    public final List<Code> codes = new ArrayList<>();
    private final JSONObject data;
    /** The members of each layer: those of the data, then those who signed up. */
    private final Map<String, List<JSONObject>> members = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** The gift certificates of the data used up. */
    private final Set<JSONObject> redeemed = new HashSet<>();
    private final KeyPair keys;
    private int nextId = 1000;

    BikeShare(JSONObject data) throws Exception {
        this.data = data;
        long now = System.currentTimeMillis();
        for (String id : ServiceServer.layersOf(data, "pbsc", "8d")) {
            List<JSONObject> list = new ArrayList<>();
            JSONArray given = layer(data, id).getJSONArray("members");
            for (int i = 0; i < given.length(); i++) {
                JSONObject m = new JSONObject(given.getJSONObject(i).toString());
                JSONObject pass = m.optJSONObject("pass");
                if (pass != null) m.put("planId", pass.getInt("planId")).put("bikes", pass.getInt("bikes")).put("end", now + pass.getLong("days") * 86400000L);
                JSONObject sub = m.optJSONObject("subscription");
                if (sub != null) m.put("typeId", sub.getString("typeId")).put("end", now + sub.getLong("days") * 86400000L);
                list.add(m);
            }
            members.put(id, list);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    // ---- PBSC ----

    Answer pbsc(String layerId, String rest, Request r) throws Exception {
        JSONObject layer = layer(data, layerId);
        List<JSONObject> people = members.get(layerId);
        String[] p = rest.split("/");
        JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
        if (rest.equals("authenticate")) {
            JSONObject m = signedIn(people, r.basic());
            return m == null ? empty(401) : json(200, pbscUser(layer, m));
        }
        if (rest.equals("public/server-time")) return json(200, new JSONObject().put("serverTime", time(UTC, "UTC", System.currentTimeMillis())));
        if (rest.equals("public/validateMember")) {
            Answer taken = taken(people, body);
            return taken != null ? taken : empty(200);
        }
        if (rest.equals("public/signup")) {
            Answer taken = taken(people, body);
            if (taken != null) return taken;
            JSONObject card = body.optJSONObject("card");
            if (card == null || !luhn(card.optString("cardNumber")) || !current(card.optInt("expiryMonth"), card.optInt("expiryYear")))
                return json(402, error("CARD_DECLINED", "The card was declined"));
            JSONObject plan = plan(layer, body.optString("planId"));
            JSONObject m = new JSONObject().put("id", nextId++).put("userName", body.getString("userName")).put("email", body.getString("email"))
                    .put("password", body.getString("password")).put("firstName", body.optString("firstName")).put("lastName", body.optString("lastName"));
            Object charged = buy(layer, m, plan, body);
            if (charged instanceof Answer) return (Answer) charged;
            people.add(m);
            return json(201, pbscUser(layer, m));
        }
        if (p.length == 3 && rest.startsWith("public/gift-certificates/")) {
            JSONObject gift = gift(layer, p[2]);
            if (gift == null) return json(404, error("GIFT_NOT_FOUND", "No such gift certificate"));
            boolean valid = !redeemed.contains(gift);
            return json(200, new JSONObject().put("isvalid", valid).put("statuscode", valid ? 0 : 1).put("planid", gift.getInt("planId"))
                    .put("total", gift.getDouble("total")).put("redemptionNo", gift.getString("code"))
                    .put("message", valid ? "Gift certificate accepted" : "This gift certificate has been used"));
        }
        if (p.length >= 3 && rest.startsWith("public/plans/")) {
            if (p.length == 3) {
                JSONArray plans = new JSONArray();
                for (int i = 0; i < layer.getJSONArray("plans").length(); i++) plans.put(planJson(layer.getJSONArray("plans").getJSONObject(i)));
                return json(200, plans);
            }
            JSONObject plan = plan(layer, p[2]);
            if (p.length == 5 && p[3].equals("agreement")) {
                JSONObject texts = plan.getJSONObject("agreement");
                return json(200, new JSONObject().put("agreementId", plan.getInt("agreementId")).put("fullText", texts.optString(p[4], texts.getString("en"))));
            }
            if (p.length == 4 && p[3].equals("feesum")) {
                Map<String, String> q = r.params();
                Object fees = fees(layer, plan, Integer.parseInt(q.getOrDefault("nobike", "1")), q.get("giftno"));
                return fees instanceof Answer ? (Answer) fees : json(200, fees);
            }
        }
        if (p.length == 3 && p[0].equals("members")) {
            JSONObject m = signedIn(people, r.basic());
            if (m == null || !String.valueOf(m.getInt("id")).equals(p[1])) return json(401, error("INVALID_CREDENTIALS", "Sign in again"));
            if (p[2].equals("plan")) {
                Object charged = buy(layer, m, plan(layer, body.optString("planId")), body);
                return charged instanceof Answer ? (Answer) charged : json(200, new JSONObject().put("plan", pbscUser(layer, m).getJSONObject("plan")));
            }
            if (p[2].equals("ride-codes")) {
                if (m.optLong("end") <= System.currentTimeMillis()) return json(403, error("NO_ACTIVE_PASS", "You have no active pass"));
                int count = Math.min(body.optInt("count", 1), m.getInt("bikes"));
                long expires = System.currentTimeMillis() + 5 * 60000L;
                JSONArray list = new JSONArray();
                for (int i = 0; i < count; i++) {
                    StringBuilder code = new StringBuilder();
                    for (int j = 0; j < 5; j++) code.append(1 + RANDOM.nextInt(3));
                    codes.add(new Code(body.optString("stationId")));
                    list.put(new JSONObject().put("code", code.toString()).put("expiresAt", time(UTC, "UTC", expires) + ".000"));
                }
                return json(200, new JSONObject().put("codes", list));
            }
        }
        return empty(404);
    }

    /** The fee sum of a plan for a number of bikes, less a gift certificate, with the layer's taxes; or an error answer. */
    private Object fees(JSONObject layer, JSONObject plan, int bikes, String giftNo) throws Exception {
        if (bikes < 1 || bikes > plan.getInt("maxBikes")) return json(400, error("INVALID_BIKE_COUNT", "This pass is for 1 to " + plan.getInt("maxBikes") + " bikes"));
        double cost = cents(plan.getDouble("cost") * bikes), discount = 0;
        if (giftNo != null && !giftNo.isEmpty()) {
            JSONObject gift = gift(layer, giftNo);
            if (gift == null || redeemed.contains(gift) || gift.getInt("planId") != plan.getInt("planId"))
                return json(400, error("GIFT_INVALID", "The gift certificate cannot be used for this pass"));
            discount = Math.min(cost, gift.getDouble("total"));
        }
        double subtotal = cents(cost - discount), total = subtotal;
        JSONObject out = new JSONObject().put("cost", cost).put("discount", discount).put("subtotal", subtotal);
        JSONArray taxes = layer.getJSONArray("taxes");
        for (int i = 0; i < taxes.length(); i++) {
            double amount = cents(subtotal * taxes.getJSONObject(i).getDouble("percent") / 100);
            total += amount;
            out.put("tax" + (i + 1) + "Name", taxes.getJSONObject(i).getString("name")).put("tax" + (i + 1) + "Amount", amount)
                    .put("tax" + (i + 1) + "Percent", taxes.getJSONObject(i).getDouble("percent"));
        }
        return out.put("total", cents(total));
    }

    /** Charges the member for the plan of the request (bikes, gift) and gives the pass; an error answer, or the fee sum. */
    private Object buy(JSONObject layer, JSONObject m, JSONObject plan, JSONObject body) throws Exception {
        int bikes = body.optInt("nbBikes", 1);
        String gift = body.optString("giftRedemptionNo", null);
        Object fees = fees(layer, plan, bikes, gift);
        if (fees instanceof Answer) return fees;
        double total = ((JSONObject) fees).getDouble("total");
        if (gift != null) redeemed.add(gift(layer, gift));
        m.put("planId", plan.getInt("planId")).put("bikes", bikes).put("total", total)
                .put("end", System.currentTimeMillis() + plan.getLong("hours") * 3600000L);
        purchases.add(new Purchase(String.valueOf(m.getInt("id")), bikes, total));
        return fees;
    }

    private JSONObject pbscUser(JSONObject layer, JSONObject m) throws Exception {
        JSONObject user = new JSONObject().put("id", m.getInt("id")).put("firstName", m.optString("firstName")).put("lastName", m.optString("lastName"));
        if (m.optLong("end") > System.currentTimeMillis()) {
            JSONObject plan = planJson(plan(layer, String.valueOf(m.getInt("planId")))).put("maxBikes", m.getInt("bikes")).put("endTime", time(UTC, "UTC", m.getLong("end")));
            if (m.has("total")) plan.put("total", m.getDouble("total"));
            user.put("plan", plan);
        }
        return user;
    }

    private static JSONObject planJson(JSONObject plan) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"planId", "planName", "cost", "agreementId", "maxBikes", "holdAmt", "multiplyHoldAmt", "summary"})
            if (plan.has(key)) out.put(key, plan.get(key));
        return out;
    }

    private static JSONObject plan(JSONObject layer, String id) throws Exception {
        return find(layer.getJSONArray("plans"), "planId", id);
    }

    private static JSONObject gift(JSONObject layer, String code) throws Exception {
        return find(layer.getJSONArray("gifts"), "code", code);
    }

    /** The member whose user name (PBSC) or e-mail and password are these (a basic authorization's, an 8D login's). */
    private static JSONObject signedIn(List<JSONObject> people, String[] basic) throws Exception {
        if (basic != null)
            for (JSONObject m : people)
                if ((basic[0].equalsIgnoreCase(m.optString("userName", null)) || basic[0].equalsIgnoreCase(m.optString("email"))) && basic[1].equals(m.getString("password")))
                    return m;
        return null;
    }

    private static Answer taken(List<JSONObject> people, JSONObject body) throws Exception {
        for (JSONObject m : people) {
            if (m.optString("userName").equalsIgnoreCase(body.optString("userName").trim()))
                return json(409, error("USER_NAME_ALREADY_EXIST", "This user name is taken"));
            if (m.optString("email").equalsIgnoreCase(body.optString("email").trim()))
                return json(409, error("EMAIL_ALREADY_EXIST", "An account already uses this e-mail address"));
        }
        return null;
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }

    // ---- 8D ----

    Answer eightD(String layerId, String rest, Request r) throws Exception {
        JSONObject layer = layer(data, layerId);
        List<JSONObject> people = members.get(layerId);
        JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
        JSONObject me = sessions.get(layerId + "/" + r.cookie("SESSION"));
        switch (rest) {
            case "config": {
                JSONObject values = new JSONObject(layer.getJSONObject("config").toString());
                RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
                values.put("SECURITY.PUBLIC_KEY", "scpkv1:" + pub.getModulus().toString(16) + "-" + pub.getPublicExponent().toString(16));
                return json(200, new JSONObject().put("keyValues", values));
            }
            case "login": {
                JSONObject m = signedIn(people, new String[]{body.optString("login").trim(), body.optString("password")});
                return m == null ? empty(401) : session(layerId, m, new JSONObject().put("memberId", m.getString("memberId")));
            }
            case "member":
                return me == null ? empty(401) : json(200, member(layer, me));
            case "subscription/types/registration/mobile":
            case "subscription/types/renewal/mobile": {
                JSONArray types = new JSONArray();
                for (int i = 0; i < layer.getJSONArray("types").length(); i++) types.put(typeJson(layer.getJSONArray("types").getJSONObject(i), -1));
                return json(200, new JSONObject().put("types", types));
            }
            case "quotation":
                return billing(layer, body, null);
            case "subscription": {
                JSONObject line = body.getJSONArray("lines").getJSONObject(0);
                if (me == null || !me.getString("memberId").equals(line.optString("memberId"))) return empty(401);
                String cvv = decrypt(body.optString("creditCardSecurityCode", null));
                if (cvv == null || !cvv.matches("\\d{3,4}")) return empty(402);
                return billing(layer, body, me);
            }
            case "rent": {
                if (me == null) return empty(401);
                JSONObject asked = body.getJSONArray("subscriptions").getJSONObject(0);
                JSONObject rental = new JSONObject();
                if (!asked.optString("id").equals(me.optString("typeId")) || me.optLong("end") <= System.currentTimeMillis()) {
                    rental.put("result", "r").put("errors", new JSONArray().put(new JSONObject().put("code", "SUBSCRIPTION_EXPIRED")));
                } else {
                    StringBuilder pin = new StringBuilder();
                    for (int j = 0; j < 4; j++) pin.append(1 + RANDOM.nextInt(3));
                    codes.add(new Code(body.optString("stationId")));
                    rental.put("result", "a").put("rentalPin", new JSONObject().put("pin", pin.toString()).put("pinDurationMs", 5 * 60000L));
                }
                return json(200, new JSONObject().put("rentals", new JSONArray().put(rental)));
            }
            case "country/shipping":
            case "country/billing":
                return json(200, layer.getJSONArray("countries"));
            case "member/validate/add":
                return checked(holderViolations(people, body));
            case "signup/validate/credit_card":
                return checked(cardViolations(body));
            case "signup": {
                JSONObject holder = body.getJSONObject("accountHolder");
                JSONArray wrong = holderViolations(people, holder);
                JSONArray card = cardViolations(body.getJSONObject("billing").getJSONObject("creditCard"));
                for (int i = 0; i < card.length(); i++) wrong.put(card.get(i));
                if (wrong.length() > 0) return checked(wrong);
                JSONObject m = new JSONObject().put("memberId", "m-" + nextId++).put("email", holder.getString("email").trim())
                        .put("password", holder.getString("password")).put("firstName", holder.optString("firstName"))
                        .put("lastName", holder.optString("lastName")).put("needsFirstKey", true);
                people.add(m);
                return session(layerId, m, new JSONObject().put("members", new JSONObject().put("member0", m.getString("memberId"))));
            }
            case "terms-and-conditions":
                return text(200, "text/html; charset=utf-8", "<html><body><p>" + layer.getString("terms") + "</p></body></html>");
            default:
                return empty(404);
        }
    }

    /**
     * The billing summary of the subscription in the request's first line: the type's price less a
     * gift certificate, with the layer's taxes, in cents. With a member the subscription is bought.
     */
    private Answer billing(JSONObject layer, JSONObject body, JSONObject member) throws Exception {
        JSONObject asked = body.getJSONArray("lines").getJSONObject(0).getJSONObject("subscription");
        JSONObject type = find(layer.getJSONArray("types"), "id", asked.optString("typeId"));
        int original = type.getInt("price"), discount = 0;
        String giftNo = asked.optString("giftCertificateRedemptionNumber", null);
        JSONObject gift = null;
        if (giftNo != null) {
            gift = gift(layer, giftNo);
            if (gift == null || redeemed.contains(gift)) return empty(400);
            discount = Math.min(original, gift.getInt("amount"));
        }
        int taxable = original - discount, total = taxable;
        JSONArray taxes = new JSONArray();
        for (int i = 0; i < layer.getJSONArray("taxes").length(); i++) {
            JSONObject tax = layer.getJSONArray("taxes").getJSONObject(i);
            int amount = (int) Math.round(taxable * tax.getDouble("rate"));
            total += amount;
            taxes.put(new JSONObject().put("code", tax.getString("code")).put("taxAmount", amount).put("rate", tax.getDouble("rate")));
        }
        long end = System.currentTimeMillis() + type.getLong("hours") * 3600000L;
        if (member != null) {
            member.put("typeId", type.getString("id")).put("end", end);
            if (asked.has("firstBikeKeyDistributionMode")) member.put("needsFirstKey", false);
            if (gift != null) redeemed.add(gift);
            purchases.add(new Purchase(member.getString("memberId"), type.getInt("bikes"), total / 100.0));
        }
        return json(200, new JSONObject().put("totalOriginalAmount", original).put("totalDiscount", discount).put("totalTaxableAmount", taxable)
                .put("totalAmount", total).put("taxes", taxes).put("lines", new JSONArray().put(new JSONObject().put("subscription", typeJson(type, end)))));
    }

    private JSONObject member(JSONObject layer, JSONObject m) throws Exception {
        JSONObject out = new JSONObject().put("memberId", m.getString("memberId")).put("firstName", m.optString("firstName"))
                .put("lastName", m.optString("lastName")).put("needsFirstKey", m.optBoolean("needsFirstKey"));
        if (m.optLong("end") > System.currentTimeMillis())
            out.put("currentSubscription", typeJson(find(layer.getJSONArray("types"), "id", m.getString("typeId")), m.getLong("end")));
        return out;
    }

    /** A subscription type as the app reads it; with an end time, a subscription of that type (its id is the type's). */
    private static JSONObject typeJson(JSONObject type, long end) throws Exception {
        JSONObject out = new JSONObject().put("id", type.getString("id")).put("type", new JSONObject().put("name", type.getString("name")))
                .put("configurations", new JSONArray().put(new JSONObject().put("price", type.getInt("price")).put("paymentStrategy", "o")))
                .put("numberOfConcurrentBikes", type.getInt("bikes")).put("firstBikeKeyFree", type.optBoolean("firstBikeKeyFree"));
        if (type.has("requiredMemberFields")) out.put("requiredMemberFields", type.getJSONArray("requiredMemberFields"));
        if (end > 0) out.put("status", "a").put("endDateMs", end);
        return out;
    }

    private Answer session(String layerId, JSONObject m, JSONObject body) throws Exception {
        return json(200, body, "Set-Cookie", "SESSION=" + token(sessions, layerId, m) + "; Path=/");
    }

    /** The violations found, refused; none, accepted. */
    private static Answer checked(JSONArray violations) throws Exception {
        return violations.length() > 0 ? json(400, new JSONObject().put("violations", violations)) : empty(200);
    }

    private static JSONArray holderViolations(List<JSONObject> people, JSONObject holder) throws Exception {
        JSONArray out = new JSONArray();
        for (String field : new String[]{"firstName", "lastName", "email", "password"})
            if (holder.optString(field).trim().isEmpty()) out.put(new JSONObject().put("field", field).put("code", "MANDATORY"));
        String email = holder.optString("email").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) out.put(new JSONObject().put("field", "email").put("code", "EMAIL_INVALID"));
        for (JSONObject m : people)
            if (m.getString("email").equalsIgnoreCase(email)) out.put(new JSONObject().put("field", "email").put("code", "EMAIL_ALREADY_USED"));
        if (!email.isEmpty() && holder.optString("password").toLowerCase().contains(email.split("@")[0].toLowerCase()))
            out.put(new JSONObject().put("field", "password").put("code", "PASSWORD_IS_LIKE_EMAIL"));
        return out;
    }

    private JSONArray cardViolations(JSONObject card) throws Exception {
        JSONArray out = new JSONArray();
        if (card.optString("holderName").trim().isEmpty()) out.put(new JSONObject().put("field", "holderName").put("code", "MANDATORY"));
        String number = decrypt(card.optString("number", null));
        if (number == null || !luhn(number)) out.put(new JSONObject().put("field", "number").put("code", "CREDIT_CARD_INVALID_NUMBER"));
        if (!current(card.optInt("expirationMonth"), card.optInt("expirationYear")))
            out.put(new JSONObject().put("field", "expirationMonth").put("code", "CREDIT_CARD_EXPIRED"));
        return out;
    }

    /** What the app sealed with the configured key ("scdpv1:" and the hex of the RSA block), or null. */
    private String decrypt(String sealed) throws Exception {
        try {
            if (sealed == null || !sealed.startsWith("scdpv1:")) return null;
            byte[] bytes = new BigInteger(sealed.substring(7), 16).toByteArray();
            int size = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
            byte[] block = new byte[size];
            System.arraycopy(bytes, Math.max(0, bytes.length - size), block, Math.max(0, size - bytes.length), Math.min(size, bytes.length));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(block), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- shared ----

    /** A card number of 13 to 19 digits that passes the Luhn check. */
    private static boolean luhn(String number) throws Exception {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return sum % 10 == 0;
    }

    /** Whether a card expiring at the end of this month is still good. */
    private static boolean current(int month, int year) throws Exception {
        Calendar now = Calendar.getInstance();
        return month >= 1 && month <= 12 && (year > now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month > now.get(Calendar.MONTH));
    }

    private static double cents(double amount) throws Exception {
        return Math.round(amount * 100) / 100.0;
    }
}

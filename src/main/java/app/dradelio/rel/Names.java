/*
 * Keeps the names of registered people and the phone's contacts in step, one number at a time.
 * For each cached registered number with a contact whose name differs from the server's, the
 * person's pick decides: "c" renames the person on the server to the contact's name (rel_rename),
 * "s" keeps the server's name and stops asking until the contact's name changes again; without a
 * pick the number becomes an ask the page shows. Numbers the page saved a name for (pushes) get the
 * server's name written into their contact. Every rename is logged.
 */
package app.dradelio.rel;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 연락처 이름 맞추기.
 *
 *   push  화면에서 이름을 저장한 번호 → 서버 이름을 연락처에 쓴다(WRITE_CONTACTS).
 *   pick  c → 서버 이름을 연락처 이름으로(rel_rename), s → 서버 이름 유지.
 *   ask   고르지 않은 다른 이름 → 화면이 묻는다.
 */
final class Names {
    private Names() {}

    static void sync(Context ctx) {
        // 연락처를 못 읽으면 물을 것도 없다
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return;
        Store s = Store.get(ctx);
        JSONObject people = s.people();
        pushes(ctx, s, people);
        JSONObject picks = s.namePicks();
        JSONArray asks = new JSONArray();
        for (String phone : Store.keys(people)) {
            JSONObject p = people.optJSONObject(phone);
            if (p == null) continue;
            String server = p.optString("name"), id = p.optString("id");
            String[] c = contact(ctx, phone);
            String contact = c == null ? "" : c[1];
            // 연락처가 없거나 이름이 같으면 맞출 게 없다
            if (contact.isEmpty() || contact.equals(server)) { s.donePick(phone); continue; }
            String pick = picks.optString(phone);
            if ("c".equals(pick)) {
                if (rename(s, id, contact)) {
                    s.addPersonPhone(phone, id, contact);
                    s.addNameLog(phone, server, contact, "server");
                    s.donePick(phone);
                    continue;
                }
            } else if ("s".equals(pick)) {
                s.keepName(phone, contact);
                s.donePick(phone);
                continue;
            } else if (contact.equals(s.nameKept().optString(phone, null))) {
                continue;   // 이 연락처 이름은 이미 "서버 이름 유지"로 골랐다
            }
            try {
                asks.put(new JSONObject().put("phone", phone).put("id", id)
                        .put("server", server).put("contact", contact));
            } catch (Exception ignore) {}
        }
        s.setNameAsks(asks);
    }

    // 화면에서 이름을 저장한 번호들: 서버 이름을 연락처에 쓴다. 쓰기 권한이 없으면 다음으로 미룬다.
    private static void pushes(Context ctx, Store s, JSONObject people) {
        if (ctx.checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return;
        for (String phone : Store.keys(s.namePushes())) {
            JSONObject p = people.optJSONObject(phone);
            String[] c = contact(ctx, phone);
            String name = p == null ? "" : p.optString("name");
            if (c != null && !name.isEmpty() && !name.equals(c[1])) {
                ContentValues v = new ContentValues();
                v.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
                // 이름 조각을 비워 두면 연락처 앱이 표시 이름에서 다시 나눈다
                v.putNull(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                v.putNull(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                v.putNull(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
                try {
                    int n = ctx.getContentResolver().update(ContactsContract.Data.CONTENT_URI, v,
                            ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{c[0], ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
                    if (n > 0) s.addNameLog(phone, c[1], name, "contact");
                } catch (Exception e) { continue; }   // 못 썼으면 다음 run에 다시
            }
            s.donePush(phone);
        }
    }

    // 서버의 인물 이름을 바꾼다. 토큰 거절이면 만료 처리.
    private static boolean rename(Store s, String id, String name) {
        try {
            Net.Result r = Net.rpc("rel_rename", new JSONObject().put("p_token", s.token())
                    .put("p_person_id", id).put("p_name", name).toString());
            if (Net.authFailed(r)) { s.expire(); return false; }
            return r.status == 200 && new JSONObject(r.body).optBoolean("ok");
        } catch (Exception e) { return false; }
    }

    /** 번호의 연락처 {contact id, 이름}, 없으면 null. */
    private static String[] contact(Context ctx, String phone) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(1);
                return new String[]{String.valueOf(c.getLong(0)), name == null ? "" : name};
            }
        } catch (Exception ignore) {}
        return null;
    }
}

/*
 * Turns a bank, card or transfer notification into a Hit holding direction, amount and shop name,
 * and decides which source packages count as money apps. parse joins title and body and drops ads,
 * cancellations and other skipped wording. It then takes the first amount not preceded by a
 * balance-like word and asks kindOf for the direction and nameOf for the name. fromMoneyApp and
 * isMoneyPkg filter sources by package and, for texting and chat apps, by sender.
 */
package app.dradelio.fin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 입출금 문구 분석.
 *
 * <p>은행·카드 앱의 알림 한 줄을 받아 금액·방향(수입/지출)·가게 이름을 뽑아냅니다.
 * 전부 static의 순수 함수라 어떤 상태에도 기대지 않습니다.</p>
 */
public final class FinParse {
    private FinParse() {}

    /** 은행·카드·송금 앱으로 보이는 패키지 이름 조각('포함 글자' 방식). */
    private static final String[] MONEY = {
            "toss", "bank", "card", "pay", "shinhan", "kbstar", "nonghyup", "nh.smart",
            "woori", "hana", "ibk", "wallet", "epost", "kfcc", "naverfin"
    };
    /**
     * A texting sender counts only when it consists of digits, dashes, plus signs, spaces and
     * parentheses; an empty sender fails because the class needs at least one character.
     */
    private static final Pattern SMS_SENDER =
            Pattern.compile("^[\\d\\-+ ()]+$");
    // 카카오톡 알림은 송신자 이름으로 금융 알림인지 가린다.
    private static final Pattern TALK_SENDER =
            Pattern.compile("카카오페이|카드|은행|뱅크|페이|금고|신협|증권");
    /** 광고·취소 등 분석 제외. */
    private static final Pattern SKIP = Pattern.compile(
            "\\(광고\\)|\\[광고\\]|취소|거절|실패|잔액\\s*부족|인증번호|인증 번호|"
                    + "(?:입금|출금|결제|이체|송금|납부|인출)\\s*(?:될\\s*)?예정|원\\s*이상|복권");
    /** 금액: 'N만 M원' 또는 'N원'. 앞에 숫자·쉼표·점이 붙은 것은 제외. */
    private static final Pattern WON = Pattern.compile(
            "(?<![\\d,.])(?:(\\d{1,4})만\\s*(?:(\\d{1,3}(?:,\\d{3})?|\\d{1,4})\\s*)?"
                    + "|(\\d{1,3}(?:,\\d{3})+|\\d{1,9})\\s*)원");
    /** 앞에 잔액·누적 같은 말이 붙은 금액은 건너뜀. */
    private static final Pattern NOT_THIS =
            Pattern.compile("(잔액|잔고|누적|한도|남은|포인트|적립|캐시백|수수료|총)\\s*[:：]?\\s*$");
    /**
     * Direction words: kindOf picks whichever list has the earliest occurrence in the text.
     */
    private static final String[] IN = {"입금", "받았", "들어왔", "환급", "환불"};
    private static final String[] OUT = {"출금", "결제", "승인", "이체", "송금", "보냈", "나갔", "사용", "납부", "인출"};
    /** '○○님이 …원을 보냈다' 꼴 → 나에게 온 돈이에요. */
    private static final Pattern SENT_TO_ME = Pattern.compile("님이\\s.{0,24}보냈");

    // ── 가게명 만들기(규칙) ──
    /** 눈에 안 보이지만 글자 사이에 끼어드는 공백류 — 보통 공백으로 바꿉니다. */
    private static final Pattern ODD_SPACE =
            Pattern.compile("[\\u00a0\\u1680\\u2000-\\u200b\\u202f\\u205f\\u3000\\ufeff]");
    /**
     * Maps null to an empty string and turns invisible space characters into ordinary spaces, so
     * token splitting and the \s in patterns see them.
     */
    private static String clean(String s) {
        return s == null ? "" : ODD_SPACE.matcher(s).replaceAll(" ");
    }
    /** 가게 이름 후보에서 버릴 것: 날짜·시간·금액·잔액 같은 숫자와 액션 단어. */
    private static final Pattern JUNK = Pattern.compile(
            "(잔액|잔고|누적|한도)\\s*[:：]?\\s*[\\d,]+\\s*원?|\\[Web발신\\]|"
                    + "\\d{1,4}만\\s*[\\d,]*\\s*원[을이은]?|[\\d,]+\\s*원[을이은]?|"
                    + "\\d{1,2}[/.]\\d{1,2}|\\d{1,2}:\\d{2}|[\\d*\\-]{4,}");
    /**
     * A candidate token is dropped when it contains any of these as a substring, so a longer token
     * that merely includes a bank or action word is discarded too.
     */
    private static final String[] STOP = {
            "입금", "출금", "결제", "승인", "이체", "송금", "완료", "일시불", "잔액", "누적",
            "통장", "계좌", "카드", "은행", "뱅크", "토스", "신한", "카카오", "국민", "농협",
            "우리", "하나", "기업", "됐어요", "했어요", "보냈", "받았", "들어왔", "나갔",
            "되었습니다", "됐습니다", "했습니다", "내역", "알림", "안내", "체크", "신용", "사용",
            "납부", "인출", "해외", "국내", "SOL", "KB", "NH", "IBK", "원"
    };

    /** 분석한 결과. */
    public static final class Hit {
        /**
         * kind is 수입 (income) or 지출 (spending), amount is in won and positive for hits from parse,
         * and name may be empty.
         */
        public final String kind;
        public final long amount;
        public final String name;

        Hit(String kind, long amount, String name) {
            this.kind = kind;
            this.amount = amount;
            this.name = name;
        }
    }

    /** 이 앱이 처리할 입출금류 앱(문자·카카오톡은 발신자까지 보고)인지. */
    public static boolean fromMoneyApp(String pkg, String sender) {
        if (pkg == null) {
            return false;
        }
        String p = pkg.toLowerCase(Locale.ROOT);
        String s = sender == null ? "" : sender.trim();
        // The two messaging packages pass only for number senders, the chat package only when the
        // sender name contains a finance word, and the shell package always passes.
        if (p.equals("com.samsung.android.messaging")
                || p.equals("com.google.android.apps.messaging")) {
            return SMS_SENDER.matcher(s).matches(); // 번호에서 온 문자만
        }
        if (p.equals("com.kakao.talk")) {
            return TALK_SENDER.matcher(s).find();
        }
        if (p.equals("com.android.shell")) {
            return true; // 테스트 입력
        }
        return isMoneyPkg(p);
    }

    /** 패키지 이름이 은행·카드 계열처럼 생겼는지. */
    public static boolean isMoneyPkg(String pkg) {
        if (pkg == null) {
            return false;
        }
        // Matching is a lowercase substring test against MONEY, so any package containing, for
        // example, "pay" or "card" qualifies.
        String p = pkg.toLowerCase(Locale.ROOT);
        for (String m : MONEY) {
            if (p.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /** 제목과 본문을 한 묶음으로 분석합니다. 금액이 없으면 null. */
    public static Hit parse(String title, String body) {
        title = clean(title);
        body = clean(body);
        // Title and body are joined so an amount in the title and a direction word in the body
        // still combine into one hit.
        String blob = (title == null ? "" : title) + " \n "
                + (body == null ? "" : body);
        // '입출금'은 입금·출금 어느 쪽도 아니라 공백으로 바꿈.
        blob = blob.replace("입출금", " ");
        // A SKIP hit anywhere in title or body discards the whole notification, for example a line
        // with 취소 or a scheduled-payment phrase.
        if (blob.trim().isEmpty() || SKIP.matcher(blob).find()) {
            return null;
        }
        // 금액 후보를 앞에서부터 훑어 '잔액·누적'이 붙지 않은 첫 것을 채택.
        long money = 0;
        Matcher m = WON.matcher(blob);
        while (m.find()) {
            // Looks at up to ten characters before the match; in "잔액 120,000원 출금 5,000원" the first
            // amount follows 잔액 and is passed over, so 5,000 is chosen.
            String prev = blob.substring(Math.max(0, m.start() - 10), m.start());
            if (NOT_THIS.matcher(prev).find()) {
                continue;
            }
            // Groups 1 and 2 are the 만 form, so "3만 5,000원" gives 3×10000+5000 = 35000; otherwise
            // group 3 holds plain won with commas stripped, so "12,500원" gives 12500.
            money = m.group(1) != null
                    ? Long.parseLong(m.group(1)) * 10000
                    + (m.group(2) != null ? Long.parseLong(m.group(2).replace(",", "")) : 0)
                    : Long.parseLong(m.group(3).replace(",", ""));
            // A zero amount such as "0원" does not end the scan; the next candidate is tried.
            if (money > 0) {
                break;
            }
            money = 0;
        }
        if (money <= 0) {
            return null;
        }
        String kind = kindOf(blob);
        if (kind == null) {
            return null; // 입금인지 출금인지도 모르면 기록하지 않습니다
        }
        return new Hit(kind, money, nameOf(title, body));
    }

    private static String kindOf(String blob) {
        // A sentence like "○○님이 10,000원 보냈어요" contains the OUT word 보냈 but means money arrived, so
        // these income cues are checked before any word positions.
        if (SENT_TO_ME.matcher(blob).find() || blob.contains("받았") || blob.contains("들어왔")) {
            return "수입";
        }
        int i = first(blob, IN), o = first(blob, OUT);
        if (i < 0 && o < 0) {
            return null;
        }
        if (o < 0) {
            return "수입";
        }
        if (i < 0) {
            return "지출";
        }
        return i < o ? "수입" : "지출"; // 더 앞에 나온 단어가 실제 거래 방향
    }

    /**
     * Returns the smallest index at which any of the words occurs, or -1 when none does.
     */
    private static int first(String s, String[] words) {
        int best = -1;
        for (String w : words) {
            int at = s.indexOf(w);
            if (at >= 0 && (best < 0 || at < best)) {
                best = at;
            }
        }
        return best;
    }

    /**
     * 통장에 찍히는 이름(가게명)을 짐작합니다. 본문 → 제목 순으로 보고, 날짜·금액·액션 단어를 걷어낸
     * 뒤 남는 글자로 둡니다. 못 찾으면 빈 문자열.
     */
    static String nameOf(String title, String body) {
        // The body is tried first; the title is used only when the body leaves no name.
        String name = pick(body);
        return name.isEmpty() ? pick(title) : name;
    }

    private static String pick(String text) {
        if (text == null) {
            return "";
        }
        // '입출금'은 공백으로 바꿈.
        String noAct = text.replace("입출금", " ");
        // Dates, times, won amounts, balances, the [Web발신] tag and long digit or masked runs are
        // blanked before splitting.
        String cut = JUNK.matcher(noAct).replaceAll(" ");
        java.util.List<String> keep = new java.util.ArrayList<>();
        for (String tok : cut.split("[\\s,·|/()\\[\\]:：!?。.]+")) {
            String t = TAIL.matcher(tok.trim()).replaceAll(""); // 조사 떼기: ○○님→○○
            // Tokens of only digits or marks, tokens without a Hangul or Latin letter, and the
            // word 내 are skipped.
            if (t.isEmpty() || ONLY_MARKS.matcher(t).matches()
                    || !HAS_LETTER.matcher(t).find() || t.equals("내")) {
                continue;
            }
            boolean banned = false;
            for (String s : STOP) {
                if (t.contains(s)) {
                    banned = true;
                    break;
                }
            }
            if (!banned) {
                keep.add(t);
                if (keep.size() == 2) {
                    break; // 두 단어까지만
                }
            }
        }
        // Example: body "동네빵집 4,500원 결제" loses the amount to JUNK and 결제 to STOP, leaving "동네빵집";
        // a joined name longer than 12 characters is cut to 12.
        String name = String.join(" ", keep);
        return name.length() > 12 ? name.substring(0, 12) : name;
    }

    private static final Pattern HAS_LETTER =
            Pattern.compile("[가-힣A-Za-z]");
    private static final Pattern ONLY_MARKS =
            Pattern.compile("^[\\d*\\-.~]*$");
    /** 조사·호칭이 붙은 토큰의 꼬리. */
    private static final Pattern TAIL = Pattern.compile(
            "(님이|님에게|님께|님으로부터|님|에게|에서|으로부터|으로|로부터)$");
}

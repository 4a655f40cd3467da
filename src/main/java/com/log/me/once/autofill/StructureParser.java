/*
 * Walks every window of an autofill request's AssistStructure depth-first and sorts view nodes
 * into username, email and password lists, plus web URLs, inside a Result that also holds the
 * requesting package. Each node is first classified by its explicit autofill hints. Text nodes
 * that no hint claims fall back to input type, HTML input attributes, and regexes run over hint
 * text, resource id and HTML id/name. Nodes that only weakly look like a username or password are
 * kept in parser fields as candidates. parse() promotes them after the walk, and only when the
 * stronger lists are empty.
 */
package com.log.me.once.autofill;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure.HtmlInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StructureParser {
    private static final String TAG = StructureParser.class.getName();

    private final AssistStructure structure;
    /**
     * Rebuilt by each parse() and filled in place by the recursive walk.
     */
    private Result result;
    /**
     * First non-null web URL seen. Once set, it is never replaced, so it is appended to result.url
     * after every window from then on.
     */
    private String urlCandidate;
    /**
     * Fallback nodes: the last plain text field seen before any password node, and the last field
     * whose text matched the password regex.
     */
    private ViewNode usernameCandidate, passwordCandidate;

    /**
     * Creates a parser for the given structure.
     *
     * @param structure - Assist structure associated with the autofill request
     */
    StructureParser(AssistStructure structure) {
        this.structure = structure;
    }

    /**
     * Parse AssistStructure and return result
     */
    Result parse() {
        // The username candidate is cleared here, but the URL and password candidates are not.
        result = new Result(structure);
        usernameCandidate = null;

        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            parseViewNode(structure.getWindowNodeAt(i).getRootViewNode());
            if(urlCandidate!=null) {
                result.url.add(urlCandidate);
            }
        }

        // Explicit password nodes win; the regex-only candidate is used just when none was found.
        if (result.password.isEmpty() && passwordCandidate != null) {
            result.password.add(passwordCandidate);
        }
        // Only the first email node stands in for a missing username.
        if (result.username.isEmpty() && !result.email.isEmpty()) {
            result.username.add(result.email.get(0));
        }
        // A bare username candidate is accepted only beside a password field and with no email, so
        // a lone unrelated text field yields no username.
        if (result.username.isEmpty() && result.email.isEmpty() && !result.password.isEmpty() && usernameCandidate != null) {
            result.username.add(usernameCandidate);
        }

        return result;
    }

    private String parseUrl(ViewNode node) {
        String domain = node.getWebDomain();
        if(domain==null || domain.isEmpty()) {
            return null;
        }
        String scheme= "https";
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P && node.getWebScheme()!=null) {
            scheme= node.getWebScheme();
        }
        return scheme+"://"+domain;
    }

    /**
     * True when at least one string contains a match for the regex; an empty list gives false.
     */
    private boolean matchFind(Pattern regex, List<String> fields) {
        return fields.stream().filter(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return regex.matcher(s).find();
            }
        }).count() > 0;
    }

    /**
     * Classifies one node, records a URL if none is known yet, then recurses into its children in
     * order, so the lists follow on-screen tree order.
     */
    private void parseViewNode(ViewNode node) {
        String className = node.getClassName();
        String[] autofillHints = node.getAutofillHints();
        int autofillType = node.getAutofillType();
        boolean matched = false;

        if (autofillHints != null && autofillHints.length > 0) {
            Log.d(TAG, "Matching node - Class: " + className + " - by autofill hints: " + Arrays.stream(autofillHints).collect(Collectors.joining(", ")));

            // Card fields are marked matched without being stored, which keeps them out of the
            // text heuristics below. The first matching branch wins, so a node hinted both
            // username and password counts only as a username.
            if (Arrays.stream(autofillHints).anyMatch(hint->hint.startsWith("creditCard") || hint.startsWith("cc-"))) {
                matched = true;
            } else if (Arrays.stream(autofillHints).anyMatch(hint->hint.startsWith("username"))) {
                result.username.add(node);
                matched = true;
                Log.d(TAG, "Matched by autofill - USERNAME");
            } else if (Arrays.stream(autofillHints).anyMatch(hint->hint.startsWith("emailAddress"))) {
                result.email.add(node);
                matched = true;
                Log.d(TAG, "Matched by autofill - EMAIL");
            } else if (Arrays.stream(autofillHints).anyMatch(hint->hint.startsWith("password") || hint.equals("current-password"))) {
                result.password.add(node);
                matched = true;
                Log.d(TAG, "Matched by autofill - PASSWORD");
            }
        }

        // Heuristics run only for text-valued nodes that no hint claimed.
        if (autofillType == View.AUTOFILL_TYPE_TEXT && !matched) {
            int inputType = node.getInputType();
            List<String> matchingFields = new ArrayList<>();

            HtmlInfo htmlInfo = node.getHtmlInfo();
            String tag = htmlInfo != null ? htmlInfo.getTag() : null;

            if (node.getHint() != null) {
                matchingFields.add(node.getHint());
            }
            if (node.getIdEntry() != null) {
                matchingFields.add(node.getIdEntry());
            }
            // For an HTML input, type="email" or type="password" overrides the native input type
            // with the web variant, and id/name values join the matched text. For example,
            // type="password" with name="pw" becomes web password, and "pw" is added.
            if (tag != null && tag.equals("input")) {
                for (Pair<String, String> attr : htmlInfo.getAttributes()) {
                    if (attr.first.equals("type") && attr.second.equals("email")) {
                        inputType = InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
                    }
                    if (attr.first.equals("type") && attr.second.equals("password")) {
                        inputType = InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
                    }
                    if (Arrays.asList("id", "name").contains(attr.first)) {
                        matchingFields.add(attr.second);
                    }
                }
            }

            Log.d(TAG, "Matching node - Class: " + className + " - by text field - InputType: " + inputType + " - Matching with: " + matchingFields.stream().collect(Collectors.joining(", ")));

            // These are exact comparisons, so an email variation with an extra flag not listed
            // here, such as no-suggestions, falls through to the generic text branch and its regex
            // checks.
            if (inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) ||
                    inputType == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)) {
                result.email.add(node);
                Log.d(TAG, "Matched by text field - EMAIL");
            } else if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
                    inputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                    inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                result.password.add(node);
                Log.d(TAG, "Matched by text field - PASSWORD");
            } else if (inputType == InputType.TYPE_NULL || inputType == InputType.TYPE_CLASS_TEXT
                    || (inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT
                    || inputType == InputType.TYPE_CLASS_NUMBER) {
                // Username text beats email text. Otherwise, a field that is not a search box
                // becomes the username candidate, but only while no password node has been seen;
                // each later such field overwrites it.
                if (RegexMatcher.match(matchingFields, "username")) {
                    result.username.add(node);
                    Log.d(TAG, "Matched by text field - USERNAME");
                } else if (RegexMatcher.match(matchingFields, "email")) {
                    result.email.add(node);
                    Log.d(TAG, "Matched by text field - EMAIL");
                } else if (!RegexMatcher.match(matchingFields, "search") && result.password.isEmpty()) {
                    usernameCandidate = node;
                    Log.d(TAG, "Matched by text field - USERNAME - candidate");
                }

                // This is checked independently, so one node can be both the username candidate
                // and the password candidate.
                if (RegexMatcher.match(matchingFields, "password")) {
                    passwordCandidate = node;
                    Log.d(TAG, "Matched by edit text - PASSWORD - candidate");
                }
            }

        }

        if(urlCandidate==null) {
            urlCandidate = parseUrl(node);
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            this.parseViewNode(node.getChildAt(i));
        }
    }

    /**
     * Public mutable lists, filled by the parser and read by callers; the package name comes from
     * the activity component.
     */
    public static class Result {
        public final String packageName;
        public final List<String> url;
        public final List<ViewNode> username, email, password;

        private Result(AssistStructure structure) {
            this.packageName = structure.getActivityComponent().getPackageName();
            this.url = new ArrayList<>();
            this.username = new ArrayList<>();
            this.email = new ArrayList<>();
            this.password = new ArrayList<>();
        }
    }

    class RegexMatcher {
        /**
         * Compiles a new case-insensitive Pattern on every call. Unknown keys are used as the
         * regex itself, so "password" matches any text containing it.
         */
        public static Pattern pattern(String key) {
            switch (key) {
                case "username":
                    // "(.)?" allows one separator character, so "user_name", "userId" and "uname"
                    // all match.
                    return Pattern.compile("user(.)?name|user(.)?id|user(.)?login|login(.)?id|uname", Pattern.CASE_INSENSITIVE);
                case "email":
                    return Pattern.compile("e(.)?mail", Pattern.CASE_INSENSITIVE);
                case "search":
                    // Only the words are joined into the search regex; the language codes are
                    // dropped by values().
                    return Pattern.compile(values(new String[][]{
                            {"en", "search"},
                            {"de", "suchen"},
                            {"es", "buscar"},
                            {"fr", "recherche"},
                            {"it", "ricerca"},
                            {"nl", "zoekopdracht"},
                            {"pl", "szukaj|wyszuk|przeszuk"},
                            {"pt", "procurar"},
                            {"tr", "aramak"}}, "|"), Pattern.CASE_INSENSITIVE);
                default:
                    return Pattern.compile(key, Pattern.CASE_INSENSITIVE);
            }
        }

        /**
         * Joins the second entry of each row with the delimiter, giving "search|suchen|buscar|…".
         */
        private static String values(String[][] map, String delimiter) {
            return Arrays.stream(map).map(new Function<String[], String>() {
                @Override
                public String apply(String[] value) {
                    return value[1];
                }
            }).collect(Collectors.joining(delimiter));
        }

        public static boolean match(String field, String key) {
            return match(field, RegexMatcher.pattern(key));
        }

        public static boolean match(String field, Pattern pattern) {
            return pattern.matcher(field).find();
        }

        public static boolean match(List<String> fields, String key) {
            return match(fields, RegexMatcher.pattern(key));
        }

        /**
         * True when any field contains a match; an empty list gives false.
         */
        public static boolean match(List<String> fields, Pattern pattern) {
            return fields.stream().filter(new Predicate<String>() {
                @Override
                public boolean test(String s) {
                    return pattern.matcher(s).find();
                }
            }).count() > 0;
        }
    }
}

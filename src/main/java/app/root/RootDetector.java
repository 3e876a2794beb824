/*
 * Checks a device for signs of root access against rules that arrive as one signed uppercase hex
 * string. detect rejects malformed input, verifies the signature over everything after the first
 * 256 characters, unwraps that part into XML rules and requires a rule level of at least 15. Each
 * check pulls its lists from the XML through an XPath expression and reports a hit; the first hit
 * ends detect with -4601, and no hit gives 0. Checks that need a Context are skipped when it is
 * null, as it is through check. The only shared state is the static key arrays, which no method
 * here writes.
 */
package app.root;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Environment;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.digipass.sdk.utils.utilities.e_2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RootDetector {

    // Parts of the public key that verifies the payload signature
    private static byte[] publicKeyPart1 = new byte[40];

    /**
     * verifySignature concatenates parts 1 to 4 in order into one encoded key of 40+40+40+42 = 162
     * bytes.
     */
    private static byte[] publicKeyPart2 = new byte[40];

    private static byte[] publicKeyPart3 = new byte[40];

    private static byte[] publicKeyPart4 = new byte[42];

    /**
     * Passed with payloadKeyPart to b_2.a in unwrapPayload to derive the payload key.
     */
    private static byte[] payloadKeyData = new byte[32];

    private static byte[] payloadKeyPart = new byte[16];

    /**
     * Passed to b_2.b in unwrapPayload together with the derived key.
     */
    private static byte[] payloadIv = new byte[16];

    /**
     * Returns the first code that applies: -4602 for null, -4603 under 256 characters, -4604 for
     * anything but uppercase hex digits, -4605 for a bad signature, a failed unwrap or unusable
     * XML, -4606 for a level below 15, -4601 for the first check that fires, and 0 otherwise; any
     * other exception gives -4600 with the exception attached.
     */
    private static DetectionResult detect(String toDetect, Context context) {
        try {
            if (toDetect == null) {
                return new DetectionResult(-4602);
            }

            // The first 256 characters are the signature and the rest is the payload, so shorter
            // input cannot be split.
            if (toDetect.length() < 256) {
                return new DetectionResult(-4603);
            }

            // Lowercase digits such as "ab" fail this pattern and give -4604.
            if (!toDetect.matches("[0-9A-F]+")) {
                return new DetectionResult(-4604);
            }

            // The signature is checked before anything is unwrapped, so altered input never
            // reaches the XML parser.
            if (!verifySignature(toDetect)) {
                return new DetectionResult(-4605);
            }

            e_2 payload = unwrapPayload(toDetect);

            // A non-zero b() from the unwrap is reported with the same code as a bad signature.
            if (payload.b() != 0) {
                return new DetectionResult(-4605);
            }

            // The bytes are turned into text with the platform default charset.
            final String rulesXml = new String(payload.a());

            String levelPath = b_2.g("4284277A703929589740D1B913FF3846D5C9793489E28B");
            String levelStr = selectString(rulesXml, levelPath);

            // An empty or non-numeric level makes parseInt throw NumberFormatException, which the
            // last catch turns into -4600; a level of 14 gives -4606, and 15 passes.
            if (Integer.parseInt(levelStr) < 15) {
                return new DetectionResult(-4606);
            }

            // From here the checks run in a fixed order and the first one that returns true wins,
            // so later checks, including the one that runs commands, are skipped once any check
            // fires.
            if (stackHasListedClass(rulesXml)) {
                return new DetectionResult(-4601);
            }

            if (hasSuspiciousFile(rulesXml)) {
                return new DetectionResult(-4601);
            }

            if (hasListedBuildTag(rulesXml)) {
                return new DetectionResult(-4601);
            }

            // This check, lookupContains, hasSuspiciousPackage, hasListedPermission, the entry
            // link check and the folder and label check all need a Context, so none of them runs
            // through check.
            if (context != null && lookupEquals(rulesXml, context)) {
                return new DetectionResult(-4601);
            }

            if (context != null && lookupContains(rulesXml, context)) {
                return new DetectionResult(-4601);
            }

            if (context != null && hasSuspiciousPackage(rulesXml, context)) {
                return new DetectionResult(-4601);
            }

            if (hasAccessiblePath(rulesXml)) {
                return new DetectionResult(-4601);
            }

            if (hasMatchingExitCode(rulesXml)) {
                return new DetectionResult(-4601);
            }

            if (context != null && hasListedPermission(rulesXml, context)) {
                return new DetectionResult(-4601);
            }

            // The numeric entry ids are listed once and shared by the next two checks.
            ArrayList<Integer> entryIds = listNumericEntries();
            if (hasListedEntry(rulesXml, entryIds)) {
                return new DetectionResult(-4601);
            }

            // The entry link check runs only below API level 18.
            if (context != null && Build.VERSION.SDK_INT < 18 && hasRootEntryLinkedToApp(rulesXml, context, entryIds)) {
                return new DetectionResult(-4601);
            }

            // Magisk Manager folder or an app labelled Magisk
            if (context != null && hasMagiskManager(context)) {
                return new DetectionResult(-4601);
            }

            return new DetectionResult(0);
        } catch (XPathExpressionException e) {
            return new DetectionResult(-4605);
        } catch (ParserConfigurationException e) {
            return new DetectionResult(-4605);
        } catch (SAXException e) {
            return new DetectionResult(-4605);
        } catch (IOException e) {
            return new DetectionResult(-4605);
        } catch (InterruptedException e) {
            return new DetectionResult(e, -4600);
        } catch (Exception e) {
            return new DetectionResult(e, -4600);
        }
    }

    /**
     * Derives the payload key from the two key fields; if that result has a non-zero b() it is
     * returned unchanged so detect rejects it, and otherwise the characters after the signature go
     * to b_2.b with the derived key and payloadIv.
     */
    private static e_2 unwrapPayload(String toDetect) {
        e_2 payloadKey = b_2.a(payloadKeyPart, payloadKeyData);
        if (payloadKey.b() != 0) {
            return payloadKey;
        }

        // Decrypt the data that follows the signature
        byte[] toDetectData = b_2.a(toDetect.substring(256));
        return b_2.b((byte) 3, (byte) 3, payloadKey.a(), payloadIv, toDetectData);
    }

    /**
     * Walks the current thread's stack and returns true as soon as any class name starts with a
     * listed prefix. The XPath string here is the same one that hasSuspiciousPackage and
     * hasListedEntry use, so one list serves stack classes, package names and entry text.
     */
    private static boolean stackHasListedClass(String rulesXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String prefixPath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC4C9E4507C56E6321193D6B4C0918092AD");
        List<String> prefixList = selectTexts(rulesXml, prefixPath);
        for (StackTraceElement element : stack) {
            // An empty entry in the list matches every class name, since startsWith("") is always
            // true.
            for (String str : prefixList) {
                if (element.getClassName().startsWith(str)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each entry is a full path whose last segment may hold '*' characters, which are dropped. For
     * "/a/b/c*" the name is "c", the directory is the first 7-2=5 characters, "/a/b/", and /a/b/c
     * is tested.
     */
    private static boolean hasSuspiciousFile(String rulesXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String knownFiles = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC3D0F859661AF7270C94");
        List<String> knownFilesList = selectTexts(rulesXml, knownFiles);
        for (String str : knownFilesList) {
            String[] paths = str.split("\\/");
            String filename = paths[paths.length - 1].replace("*", "");
            String path = str.substring(0, str.length() - (filename.length() + 1));

            File pathFile = new File(path);
            boolean fileExists = new File(pathFile, filename).exists();

            if (fileExists) {
                return true;
            }

            // Also try numbered variants of the name, from -1 to -10
            if (filename.endsWith(b_2.g("43B7387E"))) {
                // For a name "x" followed by the checked suffix, the candidates are "x-1" through
                // "x-10", each followed by the suffix; replace changes every occurrence of the
                // suffix, not just the last.
                for (int i = 1; i <= 10; i++) {
                    String numberedName = filename.replace(b_2.g("43B7387E"), "-" + i + b_2.g("43B7387E"));
                    boolean numberedNameExists = new File(pathFile, numberedName).exists();

                    if (numberedNameExists) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Build.TAGS must equal a listed entry as a whole string; a listed value that is only part of
     * a comma-separated TAGS string does not match.
     */
    private static boolean hasListedBuildTag(String rulesXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String buildTags = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAD5CBFB4C7047F32F1D8F97A98E9284");
        List<String> buildTagsList = selectTexts(rulesXml, buildTags);
        String tags = Build.TAGS;
        return buildTagsList.contains(tags);
    }

    /**
     * Returns true at the first path in the first list that exists and is writable, then at the
     * first path in the second list that exists and is readable. exists, canWrite and canRead
     * report false instead of throwing on ordinary failures, so unreachable paths count as absent.
     */
    private static boolean hasAccessiblePath(String rulesXml) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Paths of the first list must not be writable
        String writablePaths = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC1D0E6597641E8341199CBE8988D888BA92CF56CC3F7973219");
        List<String> writablePathsList = selectTexts(rulesXml, writablePaths);
        for (String str : writablePathsList) {
            File file = new File(str);
            boolean fileExists = file.exists();
            boolean fileCanWrite = file.canWrite();

            if (fileExists && fileCanWrite) {
                return true;
            }
        }

        // Paths of the second list must not be readable
        String readablePaths = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC1D0E6597641E8341199CBE89D9A809BA92CF56CC3F7973219");
        List<String> readablePathsList = selectTexts(rulesXml, readablePaths);
        for (String str : readablePathsList) {
            File file = new File(str);
            boolean fileExists = file.exists();
            boolean fileCanRead = file.canRead();

            if (fileExists && fileCanRead) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs each listed command and compares its exit code as decimal text, for example expected
     * "0" against exit value 0. Keys come from a HashMap, so run order is unspecified. A command
     * that fails to start is passed over for the next one. waitFor has no timeout; an interrupt
     * reaches detect as -4600.
     */
    private static boolean hasMatchingExitCode(String rulesXml) throws IOException, InterruptedException, ParserConfigurationException, XPathExpressionException, SAXException {
        String commandsPath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC6D6F951745BE335579FD7AA829E8F9B");
        Map<String, String> commandExitCodes = selectPairs(rulesXml, commandsPath);
        for (String key : commandExitCodes.keySet()) {
            try {
                Process process = Runtime.getRuntime().exec(key);
                process.waitFor();
                String result = Integer.toString(process.exitValue());
                String expectedResult = commandExitCodes.get(key);
                // A pair with no value element maps to "", which no exit code text equals.
                if (expectedResult.equals(result)) {
                    return true;
                }
            } catch (IOException ignored) {
                continue;
            }
        }

        return false;
    }

    /**
     * Parses the rules text from scratch; selectNodes and selectString both call this, so every
     * lookup parses the whole XML again.
     */
    private static Document parseXml(String input) throws IOException, ParserConfigurationException, SAXException {
        InputSource is = new InputSource(new StringReader(input));
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        return dBuilder.parse(is);
    }

    /**
     * Public entry point without a Context, so only the checks that need no Context run.
     */
    public static DetectionResult check(String toDetect) {
        return detect(toDetect, null);
    }

    /**
     * Returns true if any installed app declares a permission whose name is listed.
     * PackageInfo.permissions holds the permissions a package defines, not the ones it requests,
     * and is null for apps that define none.
     */
    private static boolean hasListedPermission(String rulesXml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String permissionList = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAD5DCE6517C46F42F1792CBE8819E8C9A");
        List<String> listedPermissions = selectTexts(rulesXml, permissionList);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            PackageInfo packageInfoWithPermissions = null;

            // Apps that cannot be looked up, for example because they were removed between the two
            // PackageManager calls, are skipped.
            try {
                packageInfoWithPermissions = context.getPackageManager()
                        .getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
            } catch (Exception ignored) {
                continue;
            }

            PermissionInfo[] permInfoList = packageInfoWithPermissions.permissions;
            if (null != permInfoList) {
                for (PermissionInfo permInfo : permInfoList) {
                    if (listedPermissions.contains(permInfo.name)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Loads a named class through the app's class loader and a method of it taking one String,
     * then calls it for each listed key and returns true when a result equals the expected value
     * exactly. If the class or method cannot be found, the pairs are still read but nothing is
     * compared, so the result is false; a call that throws is passed over.
     */
    private static boolean lookupEquals(String rulesXml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Class<?> lookupClass = null;
        Method lookupMethod = null;
        try {
            lookupClass = context.getClassLoader().loadClass(b_2.g("0CB82C676B1428029D508B8305E26363CEFC792890E897D1D0F14F"));
            lookupMethod = lookupClass.getMethod(b_2.g("0AB33C"), String.class);
        } catch (Exception ignored) {
        }

        String equalsPath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAD6C0E7487058D734178CDDB59B96848CE73EEB669CE2843208");
        Map<String, String> expectedValues = selectPairs(rulesXml, equalsPath);
        for (String key : expectedValues.keySet()) {
            String expectedValue = expectedValues.get(key);

            if (lookupClass != null && lookupMethod != null) {
                try {
                    String actualValue = (String) lookupMethod.invoke(lookupClass, key);

                    if (expectedValue.equals(actualValue)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Uses the same lookup as lookupEquals but fires when the returned value contains the expected
     * text; expected "ab" matches a value "xaby". A pair with no value element maps to "", which
     * every non-null result contains, and a null result throws inside the try and is passed over.
     */
    private static boolean lookupContains(String rulesXml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Class<?> lookupClass = null;
        Method lookupMethod = null;
        try {
            lookupClass = context.getClassLoader().loadClass(b_2.g("0CB82C676B1428029D508B8305E26363CEFC792890E897D1D0F14F"));
            lookupMethod = lookupClass.getMethod(b_2.g("0AB33C"), String.class);
        } catch (Exception ignored) {
        }

        String containsPath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAD6C0E7487058D734178CDDB59B96848C8B21F77D8DEE98355E7BEBD0467441FB09");
        Map<String, String> expectedValues = selectPairs(rulesXml, containsPath);
        for (String key : expectedValues.keySet()) {
            String expectedValue = expectedValues.get(key);

            if (lookupClass != null && lookupMethod != null) {
                try {
                    String actualValue = (String) lookupMethod.invoke(lookupClass, key);

                    if (actualValue.contains(expectedValue)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Lists installed apps with no extra flags and returns true when any package name starts with
     * a listed prefix, so the prefix "a.b" matches "a.bc".
     */
    private static boolean hasSuspiciousPackage(String rulesXml, Context context) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String suspiciousPackages = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC4C9E4507C56E6321193D6B4C0918092AD");
        List<String> suspiciousPackagesList = selectTexts(rulesXml, suspiciousPackages);
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            for (String str : suspiciousPackagesList) {
                if (packageInfo.packageName.startsWith(str)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the text content of each matched node in document order; an expression that matches
     * nothing gives an empty list, and the calling check then finds nothing.
     */
    private static List<String> selectTexts(String rulesXml, String readPath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        List<String> elements = new ArrayList<>();

        NodeList nodes = selectNodes(rulesXml, readPath);

        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add(nodes.item(i).getTextContent());
        }

        return elements;
    }

    // The first element child of each node is the key, the last one the value
    private static Map<String, String> selectPairs(String rulesXml, String readPath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        // Text between element children is ignored. A node with one element child maps its key to
        // "", and a node with none adds the pair "" to "". Because this is a HashMap, a repeated
        // key keeps the last value and iteration order is unspecified.
        NodeList nodeList = selectNodes(rulesXml, readPath);
        Map<String, String> entityMap = new HashMap<>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            NodeList children = nodeList.item(i).getChildNodes();
            String key = "";
            String value = "";
            boolean expectingKey = true;

            for (int j = 0; j < children.getLength(); j++) {
                Node node = children.item(j);

                if (node instanceof Element) {
                    Element element = (Element) node;

                    if (expectingKey) {
                        key = element.getTextContent().trim();
                        expectingKey = false;
                    } else {
                        value = element.getTextContent().trim();
                    }
                }
            }

            entityMap.put(key, value);
        }

        return entityMap;
    }

    /**
     * Evaluated as a string, the expression gives the text of the first matching node, or "" when
     * nothing matches; detect then fails that "" in parseInt.
     */
    private static String selectString(String rulesXml, String readPath) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        Document xml = parseXml(rulesXml);
        XPath xPath = XPathFactory.newInstance().newXPath();

        XPathExpression expr = xPath.compile(readPath);
        return (String) expr.evaluate(xml, XPathConstants.STRING);
    }

    /**
     * Checks an RSA signature with SHA-256 over the bytes b_2.a returns for the part after the
     * first 256 characters, against the bytes it returns for those first 256. The four parts must
     * be written in order, because PublicKeyFactory parses them as one encoded public key; a key
     * that fails to parse throws IOException, which detect reports as -4605.
     */
    private static boolean verifySignature(String toDetect) throws IOException {
        // Get payload and signature
        byte[] toDetectData = b_2.a(toDetect.substring(256));
        byte[] toDetectSignature = b_2.a(toDetect.substring(0, 256));

        // Build public key
        ByteArrayOutputStream publicKeyOutputStream = new ByteArrayOutputStream();
        publicKeyOutputStream.write(publicKeyPart1);
        publicKeyOutputStream.write(publicKeyPart2);
        publicKeyOutputStream.write(publicKeyPart3);
        publicKeyOutputStream.write(publicKeyPart4);
        AsymmetricKeyParameter publicKey = PublicKeyFactory.createKey(publicKeyOutputStream.toByteArray());

        // Verify
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(false, publicKey);
        signer.update(toDetectData, 0, toDetectData.length);

        // Validate the signature
        return signer.verifySignature(toDetectSignature);
    }

    /**
     * For each numeric entry id, reads a file whose path is built around the id, lowercases its
     * text with Locale.US and returns true when it starts with any entry of either list, also
     * lowercased. Unreadable, non-file and empty entries are skipped, as is any entry whose read
     * throws IOException.
     */
    private static boolean hasListedEntry(String rulesXml, ArrayList<Integer> entryIds) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
        String prefixPath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAD5CBFB5F7046F4230BD3D6A6829A");
        List<String> prefixList = selectTexts(rulesXml, prefixPath);
        String packagePath = b_2.g("4284277A703929589740D1B913FF3847CDC8792889E9CAC4C9E4507C56E6321193D6B4C0918092AD");
        List<String> packagePrefixList = selectTexts(rulesXml, packagePath);

        for (Integer entryId : entryIds) {
            try {
                String entryPath = b_2.g("42A63A7A6752") + entryId + b_2.g("42B5257168142249");
                File entryFile = new File(entryPath);
                if (!entryFile.canRead() || !entryFile.isFile()) {
                    continue;
                }

                StringBuilder content = new StringBuilder();

                String line;
                BufferedReader reader = new BufferedReader(new FileReader(entryFile));

                // readLine drops line breaks, so lines "ab" and "cd" become "abcd" before the
                // prefix test.
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }

                reader.close();

                String entryText = content.toString().toLowerCase(Locale.US);
                if (entryText.length() == 0) {
                    continue;
                }

                for (String prefix : prefixList) {
                    if (entryText.startsWith(prefix.toLowerCase(Locale.US))) {
                        return true;
                    }
                }

                for (String name : packagePrefixList) {
                    if (entryText.startsWith(name.toLowerCase(Locale.US))) {
                        return true;
                    }
                }
            } catch (IOException e) {
                continue;
            }
        }

        return false;
    }

    /**
     * Reads a second file for each entry id and, for lines with three listed prefixes, takes the
     * text after the last tab: the first prefix sets ownId, the second linkedId and the third a
     * uid value. Root-owned entries record their linkedId and app-owned ones their ownId. The
     * result is true when some root-owned entry links to an app-owned entry, for example a
     * root-owned entry with linkedId 42 and an app-owned one with ownId 42.
     */
    private static boolean hasRootEntryLinkedToApp(String rulesXml, Context context, ArrayList<Integer> entryIds) throws IOException {
        Set<Integer> appOwnedIds = new HashSet<>();
        Set<Integer> rootLinkedIds = new HashSet<>();
        List<EntryInfo> entryInfoList = new ArrayList<>();

        for (Integer entryId : entryIds) {
            String entryPath = b_2.g("42A63A7A6752") + entryId + b_2.g("42A53C7470083F");
            File entryFile = new File(entryPath);
            if (!entryFile.canRead() || !entryFile.isFile()) {
                continue;
            }

            EntryInfo entryInfo = new EntryInfo();

            String line;
            BufferedReader reader = new BufferedReader(new FileReader(entryFile));

            while ((line = reader.readLine()) != null) {
                // The value is the text after the last tab
                String data = line.substring(line.lastIndexOf('\t') + 1);

                if (line.startsWith(b_2.g("3DBF2C2F0D"))) {
                    // Integer.valueOf on a non-numeric value throws NumberFormatException, which
                    // detect reports as -4600.
                    entryInfo.ownId = Integer.valueOf(data);
                } else if (line.startsWith(b_2.g("3D8621713E74"))) {
                    entryInfo.linkedId = Integer.valueOf(data);
                } else if (line.startsWith(b_2.g("38BF2C2F0D"))) {
                    entryInfo.rootOwned = data.equals("0");

                    String appName = context.getPackageManager().getNameForUid(Integer.valueOf(data));
                    // Names containing ':' do not count as app-owned; getNameForUid returns names
                    // of that form for shared user ids.
                    entryInfo.appOwned = appName != null && !appName.contains(":");
                }
            }

            reader.close();

            entryInfoList.add(entryInfo);

            // The continue means a root-owned entry is never also counted as app-owned.
            if (entryInfo.rootOwned) {
                rootLinkedIds.add(entryInfo.linkedId);
                continue;
            }

            if (entryInfo.appOwned) {
                appOwnedIds.add(entryInfo.ownId);
            }
        }

        for (Integer rootLinkedId : rootLinkedIds) {
            if (appOwnedIds.contains(rootLinkedId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for a folder with a fixed name under external storage, then for any installed app
     * whose non-localized label contains a fixed word. Apps labelled only through resources have a
     * null nonLocalizedLabel and are not matched.
     */
    private static boolean hasMagiskManager(Context context) {
        File magiskManagerFile = new File(Environment.getExternalStorageDirectory(), "MagiskManager");
        if (magiskManagerFile.exists()) {
            return true;
        }

        PackageManager packageManager = context.getPackageManager();
        // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data
        // directories.
        List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo applicationInfo : installedApplications) {
            if (applicationInfo.nonLocalizedLabel != null && applicationInfo.nonLocalizedLabel.toString().contains("Magisk")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the ids of the directory's entries whose names are all digits; matches applies the
     * pattern to the whole name, so "12a" is skipped. An absent or unreadable directory gives an
     * empty list, and both entry checks then find nothing.
     */
    private static ArrayList<Integer> listNumericEntries() {
        ArrayList<Integer> entryIds = new ArrayList<>();

        File entryDir = new File(b_2.g("42A63A7A67"));
        if (!entryDir.canRead() || !entryDir.isDirectory()) {
            return entryIds;
        }

        for (File file : entryDir.listFiles()) {
            String fileName = file.getName();

            if (!fileName.matches("^[0-9]*")) {
                continue;
            }

            entryIds.add(Integer.valueOf(fileName));
        }

        return entryIds;
    }

    /**
     * Uses the same parse as selectString but evaluates to a node set; an expression whose result
     * is not a node set throws XPathExpressionException, which detect reports as -4605.
     */
    private static NodeList selectNodes(String rulesXml, String readPath) throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
        Document xml = parseXml(rulesXml);
        XPath xPath = XPathFactory.newInstance().newXPath();

        XPathExpression expr = xPath.compile(readPath);
        return (NodeList) expr.evaluate(xml, XPathConstants.NODESET);
    }

    /**
     * Values read from one entry file; ownId and linkedId stay null when their lines are absent,
     * and both flags default to false.
     */
    static class EntryInfo {
        Integer ownId;
        Integer linkedId;
        boolean rootOwned;
        boolean appOwned;
    }

}

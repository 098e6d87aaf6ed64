// Packs the built-in skill bundle: every file under src/main/skill-bundle, a manifest.json listing
// their SHA-256 digests, and signature.sig (SHA256withECDSA over the manifest's bytes, signed with
// build/skill-signing-key.pem) go into src/main/assets/skills/initial.zip; the signer's public key
// goes into src/main/assets/skills/trusted-keys.json. Run by build/aars.sh as
// `java build/SkillBundle.java`; both outputs are git-ignored.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SkillBundle {
    static final String SIGNER = "builtin";

    public static void main(String[] args) throws Exception {
        Path source = Path.of("src/main/skill-bundle");
        Path out = Files.createDirectories(Path.of("src/main/assets/skills"));
        List<String> names;
        try (var walk = Files.walk(source)) {
            names = walk.filter(Files::isRegularFile)
                .map(p -> source.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
        }
        List<String> files = new ArrayList<>();
        for (String name : names) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source.resolve(name)));
            files.add("\"" + name + "\": \"" + HexFormat.of().formatHex(hash) + "\"");
        }
        byte[] manifest = ("{\"formatVersion\": 1, \"id\": \"builtin-tutor\", \"version\": \"1.0.0\", "
            + "\"engineMin\": 3, \"engineMax\": 3, \"entry\": \"SKILL.md\", \"requiredTools\": {}, "
            + "\"signerId\": \"" + SIGNER + "\", \"files\": {" + String.join(", ", files) + "}}")
            .getBytes(StandardCharsets.UTF_8);
        String pem = Files.readString(Path.of("build/skill-signing-key.pem"));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(block(pem, "PRIVATE KEY"))));
        signer.update(manifest);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out.resolve("initial.zip")))) {
            put(zip, "manifest.json", manifest);
            put(zip, "signature.sig", signer.sign());
            for (String name : names) put(zip, name, Files.readAllBytes(source.resolve(name)));
        }
        Files.writeString(out.resolve("trusted-keys.json"),
            "{\"" + SIGNER + "\": \"" + Base64.getEncoder().encodeToString(block(pem, "PUBLIC KEY")) + "\"}\n");
    }

    static byte[] block(String pem, String type) {
        String begin = "-----BEGIN " + type + "-----", end = "-----END " + type + "-----";
        String body = pem.substring(pem.indexOf(begin) + begin.length(), pem.indexOf(end));
        return Base64.getMimeDecoder().decode(body);
    }

    static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}

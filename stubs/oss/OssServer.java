// Stand-in for the Aliyun OSS service (no such server here): a small HTTP server on a loopback port
// that does the path-style multipart upload the OSS SDK asks for (initiate, upload part, complete)
// and keeps each joined object as folder/bucket/object. It refuses (403) any request whose
// x-oss-security-token is not the one token it was given. It speaks HTTP/1.1 itself, one request
// per connection, since the SDK reads the ETag header by its exact name.
// On its own: java -cp target/classes oss.OssServer PORT FOLDER TOKEN
package oss;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on a loopback port, the path-style multipart upload calls an OSS client makes. Initiate
 * hands out a fresh upload id, each part PUT is kept in memory under that id with an MD5 ETag, and
 * complete joins the listed parts into folder/bucket/object. Each accepted connection gets its own
 * thread and one request, and the uploads map is shared by these threads.
 */
public final class OssServer {
    private static final Pattern PART = Pattern.compile(
            "<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(.*?)</ETag>\\s*</Part>", Pattern.DOTALL);

    private final ServerSocket server;
    private final File folder;
    private final String token;
    /** Upload id to its parts, by part number. */
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public OssServer(int port, File folder, String token) throws IOException {
        this.folder = folder;
        this.token = token;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "oss-stand-in");
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        OssServer server = new OssServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        System.out.println("OSS stand-in on 127.0.0.1:" + server.port() + ", objects in " + args[1]);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                String[] nameAndValue = header.split(":", 2);
                headers.put(nameAndValue[0].trim().toLowerCase(Locale.ROOT), nameAndValue[1].trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            String[] pathAndQuery = requestLine[1].split("\\?", 2);
            String[] bucketAndKey = URLDecoder.decode(pathAndQuery[0].substring(1), StandardCharsets.UTF_8).split("/", 2);
            handle(socket.getOutputStream(), requestLine[0], bucketAndKey, query(pathAndQuery.length > 1 ? pathAndQuery[1] : null),
                    headers.get("x-oss-security-token"), body);
        } catch (Exception e) {
            System.err.println("OSS stand-in: " + e);
        }
    }

    private void handle(OutputStream out, String method, String[] bucketAndKey, Map<String, String> query,
                        String securityToken, byte[] body) throws Exception {
        String uploadId = query.get("uploadId");
        // Only the x-oss-security-token header is compared with the one token, and no request
        // signature is checked, unlike OSS, which verifies the Authorization signature.
        if (!token.equals(securityToken)) {
            error(out, 403, "AccessDenied", "The security token you provided is invalid.");
        } else if (bucketAndKey.length < 2 || bucketAndKey[1].isEmpty()) {
            error(out, 400, "InvalidObjectName", "A bucket and an object name are needed.");
        } else if ("POST".equals(method) && query.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads.put(id, new ConcurrentHashMap<>());
            reply(out, 200, null, "<InitiateMultipartUploadResult><Bucket>" + bucketAndKey[0] + "</Bucket><Key>"
                    + bucketAndKey[1] + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (uploadId == null || !uploads.containsKey(uploadId)) {
            // A plain PUT of a whole object, with no uploadId, ends here as 404 NoSuchUpload,
            // while OSS would store the object.
            error(out, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if ("PUT".equals(method) && query.containsKey("partNumber")) {
            uploads.get(uploadId).put(Integer.valueOf(query.get("partNumber")), body);
            reply(out, 200, etag(body), "");
        } else if ("POST".equals(method)) {
            complete(out, bucketAndKey, uploadId, new String(body, StandardCharsets.UTF_8));
        } else {
            error(out, 501, "NotImplemented", method + " is not part of a multipart upload.");
        }
    }

    /** Joins the listed parts, in the listed order, into folder/bucket/object. */
    private void complete(OutputStream out, String[] bucketAndKey, String uploadId, String body) throws Exception {
        Map<Integer, byte[]> parts = uploads.get(uploadId);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        Matcher part = PART.matcher(body);
        while (part.find()) {
            byte[] data = parts.get(Integer.valueOf(part.group(1)));
            if (data == null || !etag(data).equals(part.group(2).replaceAll("&quot;|\"", "").toUpperCase(Locale.ROOT))) {
                error(out, 400, "InvalidPart", "Part " + part.group(1) + " was not uploaded as listed.");
                return;
            }
            joined.write(data);
        }
        File object = new File(folder, bucketAndKey[0] + "/" + bucketAndKey[1]);
        Files.createDirectories(object.getParentFile().toPath());
        Files.write(object.toPath(), joined.toByteArray());
        uploads.remove(uploadId);
        // The ETag given for the joined object is the MD5 of its bytes, unlike OSS, whose
        // multipart ETag is not the MD5 of the object's content.
        reply(out, 200, null, "<CompleteMultipartUploadResult><Bucket>" + bucketAndKey[0] + "</Bucket><Key>"
                + bucketAndKey[1] + "</Key><ETag>\"" + etag(joined.toByteArray()) + "\"</ETag></CompleteMultipartUploadResult>");
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("the connection ended inside a request");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).trim();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                query.put(keyAndValue[0], keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String etag(byte[] data) throws Exception {
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private static void error(OutputStream out, int status, String code, String message) throws IOException {
        reply(out, status, null, "<Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>");
    }

    private static void reply(OutputStream out, int status, String etag, String xml) throws IOException {
        byte[] body = xml.isEmpty() ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/xml\r\n"
                + "Content-Length: " + body.length + "\r\nx-oss-request-id: " + UUID.randomUUID() + "\r\n"
                + (etag != null ? "ETag: \"" + etag + "\"\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}

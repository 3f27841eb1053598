/*
 * Robolectric tests for the flutter_aliyun_oss channel, run against a local OssServer that stores
 * objects under a temp folder and accepts only good-token. Start.answerToken sets the Dart-side
 * answer to the plugin's token request. initialize uses that token and the local endpoint, and
 * multipartUpload then sends a file in parts. The tests check that replies arrive on the main
 * thread, that stored bytes match and that failures give errors. They also check that the plugin's
 * timer refresh picks up a new token.
 */
package com.example.flutter_aliyun_oss;

import static com.drasanex.example.Dart.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.drasanex.drasanex_commercial_iot.MainActivity;
import com.drasanex.example.Dart;
import com.drasanex.example.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

import oss.OssServer;

@RunWith(RobolectricTestRunner.class)
public class FlutterAliyunOssPluginTest {
    private static final String OSS = "flutter_aliyun_oss";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File objects;
    private OssServer server;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        objects = folder.newFolder("objects");
        // Port 0 lets the server choose a free port, read back through port().
        server = new OssServer(0, objects, "good-token");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private Dart.Reply initialize() {
        // Dart.await waits up to 10 for the reply, which arrives asynchronously.
        return Dart.await(call(main, OSS, "initialize", Map.of("endpoint", "http://127.0.0.1:" + server.port())), 10);
    }

    private Dart.Reply upload(String path) {
        return Dart.await(call(main, OSS, "multipartUpload",
                Map.of("bucketName", "bucket", "objectName", "audio/a.bin", "filePath", path, "partSize", 102400)), 20);
    }

    @Test
    public void initializeThenMultipartUploadKeepsTheFile() throws Exception {
        Start.answerToken(main, "good-token");
        Dart.Reply initialized = initialize();
        assertTrue(String.valueOf(initialized.value).startsWith("initialize success"));
        assertTrue(initialized.onMainThread);
        byte[] data = new byte[250_000];
        // A seeded Random makes the bytes the same on every run.
        new Random(7).nextBytes(data);
        File file = folder.newFile("a.bin");
        Files.write(file.toPath(), data);
        Dart.Reply uploaded = upload(file.getPath());
        assertEquals("multipartUpload success", uploaded.value);
        assertTrue(uploaded.onMainThread);
        assertArrayEquals(data, Files.readAllBytes(new File(objects, "bucket/audio/a.bin").toPath()));
    }

    @Test
    public void uploadFailsOnARefusedTokenOrMissingFileUntilTheRefreshBringsANewToken() throws Exception {
        // The server refuses stale-token, so the first upload fails even though the file exists.
        Start.answerToken(main, "stale-token");
        initialize();
        File file = folder.newFile("b.bin");
        Files.write(file.toPath(), new byte[1000]);
        assertEquals("multipartUpload error", upload(file.getPath()).errorMessage);
        Dart.Reply missing = upload(new File(folder.getRoot(), "none.bin").getPath());
        assertEquals("multipartUpload error", missing.errorMessage);
        assertTrue(missing.onMainThread);
        assertTrue(missing.details instanceof String);
        Map<String, Object> handlers = ReflectionHelpers.getField(main.getFlutterEngine().getDartExecutor(), "handlers");
        FlutterAliyunOssPlugin plugin = (FlutterAliyunOssPlugin) handlers.get(OSS);
        // Reads the plugin's java.util.Timer task queue by reflection; index 1 is its head, since
        // that heap is 1-based.
        TimerTask refresh = ((TimerTask[]) ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(plugin, "timer"), "queue"), "queue"))[1];
        // java.util.Timer stores a schedule() period negated, so this is a fixed-delay refresh
        // every 50 minutes.
        assertEquals(-50 * 60 * 1000L, (long) ReflectionHelpers.getField(refresh, "period"));
        Start.answerToken(main, "good-token");
        // Runs the refresh now instead of waiting, then polls until the client's credential
        // provider holds the new token.
        refresh.run();
        Dart.until(() -> ((OSSStsTokenCredentialProvider) ReflectionHelpers.getField(ReflectionHelpers.getField(plugin.oss, "mOss"),
                "credentialProvider")).getFederationToken().getSecurityToken().equals("good-token"), 10);
        assertEquals("multipartUpload success", upload(file.getPath()).value);
    }

    @Test
    public void nullOrFailedTokenReplyIsAnInitializeError() {
        // Replacing the Dart-side handler shows that a null token and an error reply both end as
        // the same initialize error.
        Dart.channel(main, OSS).setMethodCallHandler((call, result) -> result.success(null));
        assertEquals("initialize error data is null", initialize().errorMessage);
        Dart.channel(main, OSS).setMethodCallHandler((call, result) -> result.error("401", "signed out", null));
        assertEquals("initialize error data is null", initialize().errorMessage);
    }
}

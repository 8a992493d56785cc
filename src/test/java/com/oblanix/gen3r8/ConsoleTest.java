package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import console.Phone;
import console.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before @After public void freshEngine() {
        // Robolectric gives each test a new Application but keeps the app's statics: the shared
        // engine would still hold an earlier test's Application and its audio devices.
        PhoneRecorderTest.freshEngine();
    }

    @Test public void exampleSessionRecordsThreeSecondsOfTheMicrophone() throws Exception {
        short[] sound = new short[48000];
        Random random = new Random(7);
        for (int i = 0; i < sound.length; i++) sound[i] = (short) random.nextInt(20000);
        ByteBuffer wav = ByteBuffer.allocate(44 + sound.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + sound.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(sound.length * 2).asShortBuffer().put(sound);
        File mic = folder.newFile("voice.wav");
        Files.write(mic.toPath(), wav.array());
        Phone.microphone(mic);

        List<String> lines = new ArrayList<>();
        new Session(lines::add).run(new StringReader(String.join("\n",
                "{\"pluginId\":\"PhoneRecorder\",\"methodName\":\"inputSources\",\"options\":{}}",
                "{\"pluginId\":\"PhoneRecorder\",\"methodName\":\"start\",\"options\":{\"inputSource\":\"phone\",\"sampleRate\":48000}}",
                "{\"permission\":\"grant\"}",
                "{\"wait\":3000}",
                "{\"pluginId\":\"PhoneRecorder\",\"methodName\":\"stop\",\"options\":{}}",
                "{\"pluginId\":\"PhoneRecorder\",\"methodName\":\"status\",\"options\":{}}")));

        JSONObject status = null;
        for (String line : lines) if (line.contains("\"callbackId\":\"4\"")) status = new JSONObject(line).getJSONObject("data");
        assertEquals(48000, status.getInt("sampleRate"));
        double duration = status.getDouble("duration");
        assertTrue("duration " + duration, duration > 2.5 && duration < 4.5);
        ByteBuffer take = ByteBuffer.wrap(Files.readAllBytes(new File(status.getString("path").substring(7)).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(status.getLong("samples") * 2 + 44, take.limit());
        for (int i = 0; i < status.getLong("samples"); i++) assertEquals(sound[i % sound.length], take.getShort(44 + i * 2));
    }
}

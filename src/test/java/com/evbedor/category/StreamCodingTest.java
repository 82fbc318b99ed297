/*
 * Writes the same JSON once through StreamCoding.encodeToFile and once as plain UTF-8, and expects
 * decodeStream to return the original text both times.
 */
package com.evbedor.category;

import com.evbedor.category.manager.StreamCoding;
import com.evbedor.category.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class StreamCodingTest {

    @Test
    public void encodedFileIsUnreadableTextThatDecodesBackAndPlainJsonIsReadAsItIs() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.json");
        String json = "{\"content\":[{\"en\":\"Hello\",\"cn\":\"你好\"}]}";

        StreamCoding.encodeToFile(file.getPath(), json);
        // Read back as UTF-8, the encoded file must differ from the JSON it came from.
        assertNotEquals(json, Utils.readStream(new FileInputStream(file)));
        // The Chinese text checks that multi-byte characters survive the round trip.
        assertEquals(json, StreamCoding.decodeStream(new FileInputStream(file)));

        // Overwrites the same file with plain text, so decodeStream must also accept unencoded
        // input.
        Utils.writeFile(file.getPath(), json);
        assertEquals(json, StreamCoding.decodeStream(new FileInputStream(file)));
    }
}

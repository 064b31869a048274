/*
 * Checks that HCustomMultipartEntity reports upload progress as a rising running total: two small
 * UTF-8 text parts are written to memory, and the listener's last count must equal both the bytes
 * written and the entity's content length.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

public class HCustomMultipartEntityTest {

	@Test
	public void listenerHearsRunningByteCount() throws Exception {
		final List<Long> counts = new ArrayList<Long>();
		HCustomMultipartEntity entity = new HCustomMultipartEntity(new HCustomMultipartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				counts.add(num);
			}
		});
		entity.addPart("pm_text", new StringBody("hello", Charset.forName("UTF-8")));
		entity.addPart("user_name", new StringBody("marek", Charset.forName("UTF-8")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);

		assertEquals(out.size(), (long) counts.get(counts.size() - 1));
		assertEquals(entity.getContentLength(), out.size());
		// Each reported count must be larger than the one before, so a repeated or falling total
		// fails the test.
		for (int i = 1; i < counts.size(); i++) assertEquals(true, counts.get(i) > counts.get(i - 1));
	}
}

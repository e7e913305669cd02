/*
 * Cross-checks packaged resource ids against the committed R class by scanning public.xml with a
 * regex. Each entry's type, name and hex id must match two things: the static field
 * R.<type>.<name>, found by reflection, and the id that the runtime Resources resolve for that
 * name. Every drawable entry must also load.
 */
package it.gardevel.mt;

import android.content.res.Resources;

import it.gardevel.mt.terredimantova2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(AppTestRunner.class)
public class ResourcesTest
{
	/** Each resource the code uses is packaged under the id that the committed R.java gives it. */
	@Test
	public void resourcesHaveTheIdsOfR() throws Exception
	{
		Resources oResources = RuntimeEnvironment.getApplication().getResources();
		Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"")
			.matcher(new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8"));
		int iCount = 0;
		while (m.find())
		{
			// The id is parsed as a long and then narrowed, because ids with the high bit set
			// would overflow a signed int parse. Narrowing keeps the same 32-bit pattern, e.g.
			// 0x80000000 becomes Integer.MIN_VALUE.
			int iId = (int) Long.parseLong(m.group(3), 16);
			// Looks up the nested class R$<type>, e.g. R$drawable, and reads the static int field
			// named after the entry. A missing class or field throws and fails the test.
			assertEquals(m.group(2), iId, Class.forName(R.class.getName() + "$" + m.group(1)).getField(m.group(2)).getInt(null));
			assertEquals(m.group(2), iId, oResources.getIdentifier(m.group(2), m.group(1), "it.gardevel.mt.terredimantova2"));
			if (m.group(1).equals("drawable")) assertNotNull(m.group(2), oResources.getDrawable(iId, null));
			iCount++;
		}
		// The exact count guards against the regex silently matching fewer entries. The regex
		// requires the attributes in the order type, name, id, so a reordered entry would be
		// skipped and the test would otherwise pass with nothing checked.
		assertEquals(163, iCount);
		assertNotNull(android.animation.AnimatorInflater.loadAnimator(RuntimeEnvironment.getApplication(), R.animator.slide_in_from_right_to_left));
	}
}

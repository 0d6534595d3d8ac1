/*
 * Checks under Robolectric that creating and binding the delegation service gives a non-null
 * binder and leaves exactly one extra command handler registered, of type b_2.
 */
package ma.zelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import i0.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {

    @Test
    public void creationRegistersOneExtraCommandHandler() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegationService.class);
        // create() then bind() run the lifecycle through binding before the list is read, so any
        // registration made while the service starts is counted.
        DelegationService service = Robolectric.buildService(DelegationService.class, intent).create().bind().get();
        assertNotNull(service.onBind(intent));
        // Exactly one handler is expected, so a second registration on creation or bind would fail
        // here.
        assertEquals(1, service.handlers.size());
        assertTrue(service.handlers.get(0) instanceof b_2);
    }
}

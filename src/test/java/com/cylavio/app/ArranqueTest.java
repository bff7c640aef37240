package com.cylavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.util.Set;

import org.junit.Test;

public class ArranqueTest extends BaseTeste {

    @Test
    public void aFilaEEnviadaQuandoARedeVolta() throws Exception {
        // The app's start registered the network monitor.
        Set<ConnectivityManager.NetworkCallback> callbacks = shadowOf(cm()).getNetworkCallbacks();
        assertEquals(1, callbacks.size());

        OfflineQueueManager.enfileirarDespesa(app(), 12.5f, "Café Central", "Banco", "Compra 12,50 EUR");
        OfflineQueueManager.enfileirarDespesa(app(), 40f, "Supermercado", "Banco", "");

        ligarRede();
        // The test calls onAvailable itself, in place of the system reporting that the network is
        // back.
        callbacks.iterator().next().onAvailable(cm().getActiveNetwork());

        esperar(() -> OfflineQueueManager.getTamanhoFila(app()) == 0);
        assertEquals(2, nas.despesas().size());
        assertEquals("[criada #1: 12.50 € Café Central, criada #2: 40.00 € Supermercado]", nas.registo().toString());

        // Each notification's buttons act on their own expense.
        shadowOf(nm()).getNotification(1).actions[0].actionIntent.send();
        // Notification ids equal expense ids; actions[0] is Confirmar and actions[1] is Falsa
        // deteção, in the order NotificationService adds them.
        shadowOf(nm()).getNotification(2).actions[1].actionIntent.send();
        esperar(() -> nas.registo().size() == 4);
        assertEquals("confirmada", nas.despesas().get(1).get("estado"));
        assertFalse(nas.despesas().containsKey(2));
    }
}

package com.cylavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NotificationActionReceiverTest extends BaseTeste {

    /** Queues an expense, sends it to the NAS API and returns its notification. */
    private static Notification despesaNotificada(float valor, String descricao) throws Exception {
        ligarRede();
        OfflineQueueManager.enfileirarDespesa(app(), valor, descricao, "Banco", "");
        OfflineQueueManager.sincronizarFilaSeConectado(app());
        esperar(() -> shadowOf(nm()).size() == 1);
        return shadowOf(nm()).getAllNotifications().get(0);
    }

    private static String ultimoRegisto() {
        List<String> registo = nas.registo();
        return registo.get(registo.size() - 1);
    }

    @Test
    public void confirmarConfirmaADespesaNaNas() throws Exception {
        Notification notificacao = despesaNotificada(12.5f, "Café Central");
        // The only stored expense; its id is also the notification's id.
        int id = nas.despesas().keySet().iterator().next();

        notificacao.actions[0].actionIntent.send();
        esperar(() -> ShadowToast.showedToast("Despesa confirmada."));

        // The progress toast is shown before the request is made, and the success toast only after
        // the API answers.
        assertTrue(ShadowToast.showedToast("✅ A confirmar despesa no CylaVio..."));
        assertEquals(0, shadowOf(nm()).size());
        assertEquals("confirmada", nas.despesas().get(id).get("estado"));
        assertEquals("confirmada #" + id + ": 12.50 € Café Central", ultimoRegisto());
    }

    @Test
    public void falsaDeteccaoDescartaADespesaNaNas() throws Exception {
        Notification notificacao = despesaNotificada(3.2f, "Portagem A1");
        int id = nas.despesas().keySet().iterator().next();

        notificacao.actions[1].actionIntent.send();
        esperar(() -> ShadowToast.showedToast("Despesa descartada e removida com sucesso."));

        assertTrue(ShadowToast.showedToast("🚫 A descartar despesa do CylaVio..."));
        assertEquals(0, shadowOf(nm()).size());
        assertNull(nas.despesas().get(id));
        assertEquals("descartada #" + id + ": 3.20 € Portagem A1", ultimoRegisto());
    }

    /**
     * setClass makes the broadcast explicit. Idling the main looper runs onReceive before the test
     * asserts.
     */
    private static void enviar(Intent intent) {
        app().sendBroadcast(intent.setClass(app(), NotificationActionReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificacaoDeTesteNaoContactaANas() {
        nm().notify(7, new Notification());
        // Expense id -999 is expected to be handled locally: a test toast is shown and
        // notification 7 is cancelled, with no request sent.
        enviar(new Intent(NotificationActionReceiver.ACTION_FALSA_DETECCAO)
                .putExtra(NotificationActionReceiver.EXTRA_DESPESA_ID, -999)
                .putExtra(NotificationActionReceiver.EXTRA_NOTIF_ID, 7));

        assertEquals("✅ Teste: despesa descartada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(nm()).getNotification(7));
        assertTrue(nas.registo().isEmpty());
    }

    @Test
    public void ignoraUmaAcaoQueNaoESua() {
        nm().notify(7, new Notification());
        // An action the receiver does not handle must show no toast and leave the notification in
        // place.
        enviar(new Intent("com.cylavio.app.OUTRA").putExtra(NotificationActionReceiver.EXTRA_NOTIF_ID, 7));

        assertEquals(0, ShadowToast.shownToastCount());
        assertNotNull(shadowOf(nm()).getNotification(7));
    }

    @Test
    public void semDescricaoNemNotificacaoEnviaNaMesma() throws Exception {
        despesaNotificada(9f, "Livraria");
        int id = nas.despesas().keySet().iterator().next();

        // Without EXTRA_NOTIF_ID, the notification is expected to stay. Without EXTRA_VALOR and
        // EXTRA_DESCRICAO, the receiver still posts: the log line shows the "0.00" and empty
        // description it sent, not the stored 9.00 "Livraria".
        enviar(new Intent(NotificationActionReceiver.ACTION_CONFIRMAR_DESPESA)
                .putExtra(NotificationActionReceiver.EXTRA_DESPESA_ID, id));
        esperar(() -> ShadowToast.showedToast("Despesa confirmada."));

        assertEquals(1, shadowOf(nm()).size());
        assertEquals("confirmada #" + id + ": 0.00 € ", ultimoRegisto());
    }

    @Test
    public void umErroDaNasNaoEMostradoComoSucesso() throws Exception {
        // The NAS API refuses an id that it does not know.
        enviar(new Intent(NotificationActionReceiver.ACTION_CONFIRMAR_DESPESA)
                .putExtra(NotificationActionReceiver.EXTRA_DESPESA_ID, 41));
        esperar(() -> ShadowToast.showedToast("❌ Erro ao confirmar despesa no CylaVio."));

        // The NAS API can't be reached.
        nas.parar();
        enviar(new Intent(NotificationActionReceiver.ACTION_FALSA_DETECCAO)
                .putExtra(NotificationActionReceiver.EXTRA_DESPESA_ID, 41));
        esperar(() -> ShadowToast.showedToast("❌ Erro ao descartar despesa do CylaVio."));
        assertFalse(ShadowToast.showedToast("Despesa confirmada."));
    }
}

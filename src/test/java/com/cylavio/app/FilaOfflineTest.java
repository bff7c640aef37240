package com.cylavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FilaOfflineTest extends BaseTeste {

    /** The preferences where OfflineQueueManager keeps its queue. */
    private static SharedPreferences preferenciasDaFila() {
        return app().getSharedPreferences("cylavio_offline_queue", Context.MODE_PRIVATE);
    }

    @Test
    public void guardaAsDespesasSemDuplicadosEnquantoOffline() {
        // The same expense queued ten minutes earlier is another purchase, not a duplicate.
        preferenciasDaFila().edit().putString("pending_expenses",
                "[{\"valor\":12.5,\"descricao\":\"Café Central\",\"criado_em\":" + (System.currentTimeMillis() - 600_000) + "}]").commit();
        OfflineQueueManager.enfileirarDespesa(app(), 12.5f, "Café Central", "Banco", "");
        // Expected result: the earlier entry plus 12.5 "Café Central" make two. "CAFÉ CENTRAL"
        // with the same amount differs only in case and is dropped. The 13 entry adds a third.
        OfflineQueueManager.enfileirarDespesa(app(), 12.5f, "CAFÉ CENTRAL", "Banco", "");
        OfflineQueueManager.enfileirarDespesa(app(), 13f, "Café Central", "Banco", "");
        assertEquals(3, OfflineQueueManager.getTamanhoFila(app()));

        // ligarRede was not called, so the network has no internet capability: nothing is sent and
        // all three items stay.
        OfflineQueueManager.sincronizarFilaSeConectado(app());
        assertEquals(3, OfflineQueueManager.getTamanhoFila(app()));
        assertTrue(nas.registo().isEmpty());
    }

    @Test
    public void enviaCadaDespesaEEmiteASuaNotificacao() throws Exception {
        ligarRede();
        OfflineQueueManager.enfileirarDespesa(app(), 7.25f, "Farmácia", "MB Way", "Pagamento 7,25 EUR");
        OfflineQueueManager.sincronizarFilaSeConectado(app());
        esperar(() -> OfflineQueueManager.getTamanhoFila(app()) == 0);

        Map.Entry<Integer, Map<String, String>> criada = nas.despesas().entrySet().iterator().next();
        assertEquals("7.25", criada.getValue().get("valor"));
        assertEquals("MB Way", criada.getValue().get("app"));
        assertEquals("Pagamento 7,25 EUR", criada.getValue().get("texto_completo"));
        assertEquals(LocalDate.now().toString(), criada.getValue().get("data"));

        Notification notificacao = shadowOf(nm()).getNotification(criada.getKey());
        assertEquals(R.drawable.ic_notification, notificacao.getSmallIcon().getResId());
        assertTrue(shadowOf(notificacao).getContentText().toString().contains("Farmácia"));
        assertEquals(2, notificacao.actions.length);
    }

    @Test
    public void umaFalhaFicaNaFilaAteAosLimites() throws Exception {
        // Items without a description fail to send; the third is eight days old.
        long agora = System.currentTimeMillis();
        // The test expects the first item to fail once and stay with tentativas 1. The second,
        // already at 19 attempts, should be dropped after this failure. The third, being eight
        // days old, should be dropped by its age.
        String fila = "[{\"valor\":1,\"tentativas\":0,\"criado_em\":" + agora + "},"
                + "{\"valor\":2,\"tentativas\":19,\"criado_em\":" + agora + "},"
                + "{\"valor\":3,\"tentativas\":0,\"criado_em\":" + (agora - 8 * 24 * 3600_000L) + "}]";
        preferenciasDaFila().edit().putString("pending_expenses", fila).commit();

        ligarRede();
        OfflineQueueManager.sincronizarFilaSeConectado(app());
        esperar(() -> OfflineQueueManager.getTamanhoFila(app()) == 1);

        JSONObject restante = new JSONArray(preferenciasDaFila().getString("pending_expenses", "[]")).getJSONObject(0);
        assertEquals(1, restante.getInt("valor"));
        assertEquals(1, restante.getInt("tentativas"));
    }

    @Test
    public void umaDespesaNovaNaoEsperaPeloEnvioNemSePerde() throws Exception {
        // A NAS API on a slow network: it takes the connection and does not answer.
        nas.parar();
        try (ServerSocket lenta = new ServerSocket(nas.porta(), 50, InetAddress.getLoopbackAddress())) {
            lenta.setSoTimeout(10_000);
            ligarRede();
            OfflineQueueManager.enfileirarDespesa(app(), 5f, "Padaria", "Banco", "");
            OfflineQueueManager.sincronizarFilaSeConectado(app());
            // accept returning means the send is under way; the enqueue below must not wait for it
            // to finish.
            try (Socket pedido = lenta.accept()) {
                long inicio = System.currentTimeMillis();
                OfflineQueueManager.enfileirarDespesa(app(), 6f, "Quiosque", "Banco", "");
                assertTrue(System.currentTimeMillis() - inicio < 2_000);
            }
        }
        // Closing the socket makes that send fail. Its attempt is then recorded, and the 6 €
        // expense queued meanwhile must still be in the queue.
        esperar(() -> preferenciasDaFila().getString("pending_expenses", "").contains("\"tentativas\":1"));
        assertEquals(2, OfflineQueueManager.getTamanhoFila(app()));
    }
}

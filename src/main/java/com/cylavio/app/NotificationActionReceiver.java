package com.cylavio.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receiver responsável por gerir as ações tomadas pelo utilizador na barra de notificação.
 * Executa a chamada de rede de forma assíncrona e limpa a notificação instantaneamente.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_CONFIRMAR_DESPESA = "com.cylavio.app.ACTION_CONFIRMAR_DESPESA";
    public static final String ACTION_FALSA_DETECCAO = "com.cylavio.app.ACTION_FALSA_DETECCAO";

    public static final String EXTRA_DESPESA_ID = "despesa_id";
    public static final String EXTRA_NOTIF_ID = "notif_id";
    public static final String EXTRA_VALOR = "valor";
    public static final String EXTRA_DESCRICAO = "descricao";

    private static final String TAG = "CylaVioAction";

    private static final String TELEGRAM_BOT_TOKEN = "YOUR_BOT_TOKEN";
    private static final String API_WEBHOOK_URL = System.getProperty("cylavio.api.url", "https://nas.example/cylavio/api/notificacao.php");

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // Any other action is ignored.
        if (!ACTION_FALSA_DETECCAO.equals(action) && !ACTION_CONFIRMAR_DESPESA.equals(action)) {
            return;
        }

        int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0);
        int despesaId = intent.getIntExtra(EXTRA_DESPESA_ID, 0);
        float valor = intent.getFloatExtra(EXTRA_VALOR, 0f);
        String descricao = intent.getStringExtra(EXTRA_DESCRICAO);
        // A missing description becomes empty, since URLEncoder.encode would throw on null.
        if (descricao == null) descricao = "";

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification id of 0 means the extra was missing, so nothing is cancelled.
        if (nm != null && notifId != 0) {
            nm.cancel(notifId);
        }

        boolean ehConfirmar = ACTION_CONFIRMAR_DESPESA.equals(action);
        String acaoNome = ehConfirmar ? "Confirmar" : "Descartar";
        Log.i(TAG, "Ação '" + acaoNome + "' acionada para: " + descricao + " (ID: " + despesaId + ")");

        // ID reservado para notificações de teste: não contacta o servidor
        if (despesaId == -999) {
            String msgTeste = ehConfirmar ? "✅ Teste: despesa confirmada com sucesso!" : "✅ Teste: despesa descartada com sucesso!";
            Toast.makeText(context, msgTeste, Toast.LENGTH_SHORT).show();
            return;
        }

        String msgInicial = ehConfirmar ? "✅ A confirmar despesa no CylaVio..." : "🚫 A descartar despesa do CylaVio...";
        Toast.makeText(context, msgInicial, Toast.LENGTH_SHORT).show();

        // Effectively final copies, so the lambda can capture them.
        String finalDesc = descricao;
        String endpointAcao = ehConfirmar ? "confirmar" : "descartar";
        String finalMsg = ehConfirmar ? "Despesa confirmada." : "Despesa descartada e removida com sucesso.";
        String msgErro = ehConfirmar ? "❌ Erro ao confirmar despesa no CylaVio." : "❌ Erro ao descartar despesa do CylaVio.";

        // onReceive runs on the main thread, so the HTTP call runs on the receiver's single-thread
        // executor; the notification is already cancelled before it starts. goAsync keeps the
        // broadcast, and so the process, alive until the call ends.
        PendingResult pendente = goAsync();
        executor.execute(() -> {
            try {
                // Locale.US keeps a dot as the decimal separator, so 12.5f is sent as "12.50" and
                // not "12,50".
                String valorFmt = String.format(Locale.US, "%.2f", valor);
                String postData = "token=" + URLEncoder.encode(TELEGRAM_BOT_TOKEN, "UTF-8") +
                        "&acao=" + URLEncoder.encode(endpointAcao, "UTF-8") +
                        "&id=" + despesaId +
                        "&valor=" + URLEncoder.encode(valorFmt, "UTF-8") +
                        "&descricao=" + URLEncoder.encode(finalDesc, "UTF-8");

                URL url = new URL(API_WEBHOOK_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postData.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }

                // This sends the request and waits for the status; only a 2xx is followed by the
                // success toast.
                int code = conn.getResponseCode();
                conn.disconnect();
                Log.i(TAG, "Resposta da ação '" + endpointAcao + "' na NAS: HTTP " + code);

                // Toasts need a Looper thread, so the final message is posted back to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, code >= 200 && code < 300 ? finalMsg : msgErro, Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                // On a network or encoding failure the error is logged and shown to the user.
                Log.e(TAG, "Erro ao executar ação '" + endpointAcao + "' na NAS: " + e.getMessage());
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msgErro, Toast.LENGTH_SHORT).show());
            } finally {
                pendente.finish();
            }
        });
    }
}

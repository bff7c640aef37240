/*
 * Stores detected expenses as a JSON array in private SharedPreferences and posts them to a web
 * endpoint once the device has internet. enfileirarDespesa appends items under the class lock.
 * sincronizarFilaSeConectado checks connectivity and hands processarFila to a single background
 * thread, and isSyncing lets only one sync be scheduled or running at a time. processarFila sends
 * each item through enviarItemParaApi, keeps failed items with a higher attempt count, and merges
 * them with anything queued in the meantime. registarMonitorRede installs a default-network
 * callback that starts a sync each time a network becomes available.
 */
package com.cylavio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineQueueManager {

    private static final String TAG = "CylaVioOfflineQueue";
    private static final String PREF_NAME = "cylavio_offline_queue";
    private static final String KEY_QUEUE = "pending_expenses";
    
    /**
     * Read once at class load; a system property can override the built-in endpoint that every
     * queued item is posted to.
     */
    private static final String API_WEBHOOK_URL = System.getProperty("cylavio.api.url", "https://server.example/cylavio/api/notificacao.php");
    private static final String TELEGRAM_BOT_TOKEN = "YOUR_TELEGRAM_BOT_TOKEN";

    /**
     * A single worker thread, so queue processing never runs in parallel with itself; isSyncing
     * also drops requests that arrive while a sync is pending or running instead of stacking them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean isSyncing = new AtomicBoolean(false);
    
    /**
     * Read and written only inside the synchronized registarMonitorRede, so concurrent calls
     * cannot register the callback twice.
     */
    private static boolean isNetworkCallbackRegistered = false;

    /**
     * Guarda uma despesa na fila offline persistente
     */
    public static synchronized void enfileirarDespesa(Context context, float valor, String descricao, String app, String textoCompleto) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String filaJson = prefs.getString(KEY_QUEUE, "[]");
            // A missing key reads as an empty array; a corrupt stored value makes this constructor
            // throw, and the catch below drops the new expense.
            JSONArray fila = new JSONArray(filaJson);

            // Verificar se já existe uma entrada idêntica na fila para evitar duplicados na fila local
            for (int i = 0; i < fila.length(); i++) {
                JSONObject obj = fila.getJSONObject(i);
                // Duplicates are matched on amount (within 0.001) and description, ignoring case,
                // queued within a minute of each other: the same expense detected again. Later, it
                // is another purchase and is kept.
                if (Math.abs(obj.optDouble("valor", 0) - valor) < 0.001 &&
                    obj.optString("descricao", "").equalsIgnoreCase(descricao) &&
                    System.currentTimeMillis() - obj.optLong("criado_em", 0) < 60 * 1000L) {
                    Log.d(TAG, "Item já existente na fila offline: " + descricao);
                    return;
                }
            }

            JSONObject novaDespesa = new JSONObject();
            // The current milliseconds plus a random suffix from 0 to 999, for example the millis
            // followed by _417; enviarItemParaApi does not send it.
            novaDespesa.put("id", System.currentTimeMillis() + "_" + (int)(Math.random() * 1000));
            novaDespesa.put("valor", valor);
            novaDespesa.put("descricao", descricao);
            novaDespesa.put("app", app);
            novaDespesa.put("texto_completo", textoCompleto != null ? textoCompleto : "");
            
            // Locale.US keeps the digits ASCII whatever the device language; the date is the local
            // day of queuing and is later sent as the expense date, not the day of sync.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            novaDespesa.put("data", sdf.format(new Date()));
            // criado_em drives both the one-minute duplicate window above and the seven-day expiry
            // in processarFila.
            novaDespesa.put("criado_em", System.currentTimeMillis());
            novaDespesa.put("tentativas", 0);

            fila.put(novaDespesa);
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a later read in this process sees the new queue.
            prefs.edit().putString(KEY_QUEUE, fila.toString()).apply();

            Log.i(TAG, "⚡ Despesa guardada na fila offline (" + fila.length() + " pendente(s)): " + descricao + " (" + valor + " €)");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao enfileirar despesa offline: " + e.getMessage(), e);
        }
    }

    /**
     * Tenta processar e sincronizar a fila se houver conectividade ativa
     */
    public static void sincronizarFilaSeConectado(Context context) {
        if (context == null) return;
        
        // Checked before claiming the flag, so an offline call schedules nothing; if the network
        // drops afterwards, enviarItemParaApi reports the failure.
        if (!temLigacaoRede(context)) {
            Log.d(TAG, "Sincronização adiada: sem ligação à rede.");
            return;
        }

        // Atomically claims the sync slot: only the caller that flips false to true schedules
        // work, and the finally below releases it even if processing throws.
        if (!isSyncing.compareAndSet(false, true)) {
            return; // Já existe uma sincronização a decorrer
        }

        executor.execute(() -> {
            try {
                processarFila(context.getApplicationContext());
            } finally {
                isSyncing.set(false);
            }
        });
    }

    /**
     * Sends without the class lock, so enfileirarDespesa does not wait for the network. The write
     * back takes the lock and keeps the expenses that were queued during the sync.
     */
    private static void processarFila(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Snapshot read without the lock, so enqueuing is not blocked; items added after this read
        // are kept at write-back rather than overwritten.
        String filaJson = prefs.getString(KEY_QUEUE, "[]");
        
        try {
            JSONArray fila = new JSONArray(filaJson);
            if (fila.length() == 0) return;

            Log.i(TAG, "A processar fila offline: " + fila.length() + " despesa(s) pendente(s)...");

            JSONArray filaRestante = new JSONArray();

            for (int i = 0; i < fila.length(); i++) {
                JSONObject item = fila.getJSONObject(i);
                
                // Blocking call with up to eight seconds each for connect and read, sent in queue
                // order, so a long queue can keep the worker busy for some time.
                boolean sucesso = enviarItemParaApi(context, item);
                
                if (!sucesso) {
                    // Se falhou, incrementar tentativas e guardar de novo
                    int tentativas = item.optInt("tentativas", 0) + 1;
                    item.put("tentativas", tentativas);
                    
                    // Descartar se tiver mais de 7 dias ou 20 tentativas para evitar acumular lixo
                    long tempoDecorrido = System.currentTimeMillis() - item.optLong("criado_em", System.currentTimeMillis());
                    // Example: an item failing for the 20th time reaches tentativas 20 and is
                    // dropped; an item with 3 failures is dropped once it is older than
                    // 604,800,000 ms (seven days). A missing criado_em counts as age zero.
                    if (tentativas < 20 && tempoDecorrido < (7 * 24 * 60 * 60 * 1000L)) {
                        filaRestante.put(item);
                    } else {
                        Log.w(TAG, "Despesa descartada da fila offline após tentativas esgotadas: " + item.optString("descricao"));
                    }
                }
            }

            // Atualizar a fila no SharedPreferences
            synchronized (OfflineQueueManager.class) {
                // Expenses queued since the queue was read follow its items.
                JSONArray filaAtual = new JSONArray(prefs.getString(KEY_QUEUE, "[]"));
                // Relies on the stored queue only growing at its end between the read and this
                // write: enqueues append, and isSyncing keeps any other sync out. With 3 items
                // read and 5 now stored, indexes 3 and 4 are appended after the retained failures.
                for (int i = fila.length(); i < filaAtual.length(); i++) filaRestante.put(filaAtual.get(i));
                prefs.edit().putString(KEY_QUEUE, filaRestante.toString()).apply();
            }

            // Logs when the stored queue is shorter than the one read; items merged in during the
            // sync count toward the remainder.
            if (filaRestante.length() < fila.length()) {
                Log.i(TAG, "Sincronização offline concluída com sucesso. Restantes: " + filaRestante.length());
            }

        } catch (Exception e) {
            Log.e(TAG, "Erro ao processar fila offline: " + e.getMessage(), e);
        }
    }

    private static boolean enviarItemParaApi(Context context, JSONObject item) {
        try {
            float valor = (float) item.getDouble("valor");
            String descricao = item.getString("descricao");
            String app = item.optString("app", "Banco");
            String textoCompleto = item.optString("texto_completo", "");
            String dataDespesa = item.optString("data", "");

            // Two decimals with a dot regardless of locale, so 12.5 becomes 12.50; the same string
            // goes into the log.
            String valorFormatado = String.format(Locale.US, "%.2f", valor);

            // URL-encoded form body; data is left out when the item has no stored date, and app
            // falls back to Banco for items without it.
            String postData = "token=" + URLEncoder.encode(TELEGRAM_BOT_TOKEN, "UTF-8") +
                              "&valor=" + URLEncoder.encode(valorFormatado, "UTF-8") +
                              "&descricao=" + URLEncoder.encode(descricao, "UTF-8") +
                              "&app=" + URLEncoder.encode(app, "UTF-8") +
                              "&texto_completo=" + URLEncoder.encode(textoCompleto, "UTF-8") +
                              (!dataDespesa.isEmpty() ? "&data=" + URLEncoder.encode(dataDespesa, "UTF-8") : "");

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

            int responseCode = conn.getResponseCode();
            // Any 2xx counts as delivered even if the body is not JSON, and only then is the item
            // removed from the queue; other codes and exceptions return false so processarFila
            // retries it.
            if (responseCode >= 200 && responseCode < 300) {
                int idCriado = 0;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine);
                    }
                    JSONObject respJson = new JSONObject(response.toString());
                    // A missing, non-numeric or unparsable id leaves idCriado at 0, which skips
                    // the local notification but still reports success.
                    idCriado = respJson.optInt("id", 0);
                } catch (Exception ignored) {}

                Log.i(TAG, "✅ Despesa sincronizada da fila offline: " + descricao + " (" + valorFormatado + " €)" + (idCriado > 0 ? " [ID: " + idCriado + "]" : ""));

                // Se conseguirmos extrair o ID, disparar também a notificação local
                if (idCriado > 0) {
                    NotificationService.emitirNotificacao(context, valor, descricao, app, idCriado);
                }
                
                conn.disconnect();
                return true;
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.d(TAG, "Falha de rede ao tentar sincronizar item offline: " + e.getMessage());
        }
        return false;
    }

    /**
     * Regista um ouvinte que dispara automaticamente a sincronização quando o Wi-Fi ou Dados Móveis voltam a ter net
     */
    public static synchronized void registarMonitorRede(Context context) {
        // Returns early after the first successful registration; a failed registration leaves the
        // flag false, so a later call tries again.
        if (context == null || isNetworkCallbackRegistered) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;

            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Log.i(TAG, "Ligação de rede restabelecida. A sincronizar fila offline...");
                    // Fires for each new default network; sincronizarFilaSeConectado only checks
                    // connectivity and schedules work on the executor, so the callback thread is
                    // not held by the network calls.
                    sincronizarFilaSeConectado(context);
                }
            };

            cm.registerDefaultNetworkCallback(callback);
            isNetworkCallbackRegistered = true;
        } catch (Exception e) {
            Log.w(TAG, "Falha ao registar NetworkCallback: " + e.getMessage());
        }
    }

    /**
     * Requires an active network that advertises internet capability, which does not prove the
     * endpoint is reachable. An exception while querying counts as connected, so the send attempt
     * decides.
     */
    public static boolean temLigacaoRede(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Counts every stored item, including those waiting to be retried; a null context or
     * unreadable data gives 0.
     */
    public static int getTamanhoFila(Context context) {
        if (context == null) return 0;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String filaJson = prefs.getString(KEY_QUEUE, "[]");
            return new JSONArray(filaJson).length();
        } catch (Exception e) {
            return 0;
        }
    }
}

package com.cylavio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import java.util.Locale;

/**
 * Notificação de uma despesa criada na NAS, com os botões Confirmar e Falsa deteção, que chegam
 * ao NotificationActionReceiver.
 */
public class NotificationService {

    private static final String CANAL_ID = "cylavio_despesas";

    public static void emitirNotificacao(Context context, float valor, String descricao, String app, int idDespesa) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        nm.createNotificationChannel(new NotificationChannel(CANAL_ID, "Despesas detetadas", NotificationManager.IMPORTANCE_HIGH));

        String valorFmt = String.format(Locale.US, "%.2f", valor);

        Notification notificacao = new Notification.Builder(context, CANAL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("💸 Despesa detetada: " + valorFmt + " €")
                .setContentText(descricao + " (" + app + ")")
                .setAutoCancel(true)
                .addAction(criarAcao(context, NotificationActionReceiver.ACTION_CONFIRMAR_DESPESA, "✅ Confirmar", idDespesa, valor, descricao))
                .addAction(criarAcao(context, NotificationActionReceiver.ACTION_FALSA_DETECCAO, "🚫 Falsa deteção", idDespesa, valor, descricao))
                .build();

        nm.notify(idDespesa, notificacao);
    }

    private static Notification.Action criarAcao(Context context, String acao, String titulo, int idDespesa, float valor, String descricao) {
        Intent intent = new Intent(context, NotificationActionReceiver.class)
                .setAction(acao)
                .putExtra(NotificationActionReceiver.EXTRA_DESPESA_ID, idDespesa)
                // The expense id (always above 0 here) is also the notification id, so each expense
                // has its own notification and buttons.
                .putExtra(NotificationActionReceiver.EXTRA_NOTIF_ID, idDespesa)
                .putExtra(NotificationActionReceiver.EXTRA_VALOR, valor)
                .putExtra(NotificationActionReceiver.EXTRA_DESCRICAO, descricao);
        // The request code keeps each expense's PendingIntents apart; the action keeps its two apart.
        PendingIntent pi = PendingIntent.getBroadcast(context, idDespesa, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(context, R.drawable.ic_notification), titulo, pi).build();
    }
}

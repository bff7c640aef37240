/*
 * Stand-in for the NAS API (cylavio/api/notificacao.php), which can't be had here: a small working
 * replacement with only what the app calls, for running and testing the app on this machine.
 * Start it with `java stubs/NasApiStub.java PORT`; it listens on 127.0.0.1:PORT and keeps the
 * expenses in memory.
 *
 * Both calls are POST application/x-www-form-urlencoded at /cylavio/api/notificacao.php:
 * - no acao: a new expense from valor, descricao, app, texto_completo and data (today when absent),
 *   stored under the next id; answers 201 with {"id": N};
 * - acao=confirmar or acao=descartar with id: marks that expense confirmed, or removes it.
 * A missing or empty token is refused (403), a new expense without valor or descricao is a 400 and
 * an unknown id a 404. Each request prints a line saying what was done.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NasApiStub {

    public static final String CAMINHO = "/cylavio/api/notificacao.php";

    private final HttpServer server;
    private final Map<Integer, Map<String, String>> despesas = new LinkedHashMap<>();
    private final List<String> registo = new ArrayList<>();
    private int ultimoId = 0;

    public static void main(String[] args) throws IOException {
        NasApiStub stub = new NasApiStub(Integer.parseInt(args[0]));
        System.out.println("NAS API stand-in at http://127.0.0.1:" + stub.porta() + CAMINHO);
    }

    /** Binds 127.0.0.1:porta (0 for a free port) and starts serving. */
    public NasApiStub(int porta) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext(CAMINHO, this::tratar);
        server.start();
    }

    public int porta() {
        return server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    /** A copy of the stored expenses by id, each with its fields and its "estado". */
    public synchronized Map<Integer, Map<String, String>> despesas() {
        Map<Integer, Map<String, String>> copia = new LinkedHashMap<>();
        despesas.forEach((id, campos) -> copia.put(id, new HashMap<>(campos)));
        return copia;
    }

    /** The lines printed so far, one a request. */
    public synchronized List<String> registo() {
        return new ArrayList<>(registo);
    }

    private void tratar(HttpExchange troca) throws IOException {
        Map<String, String> form = new HashMap<>();
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : corpo.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            form.put(URLDecoder.decode(chave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        int codigo;
        String json;
        synchronized (this) {
            String acao = form.getOrDefault("acao", "");
            String token = form.getOrDefault("token", "");
            if (token.isEmpty()) {
                codigo = 403;
                json = erro("token em falta");
            } else if (acao.isEmpty()) {
                String valor = form.get("valor");
                String descricao = form.get("descricao");
                if (valor == null || descricao == null) {
                    codigo = 400;
                    json = erro("valor e descricao são obrigatórios");
                } else {
                    int id = ++ultimoId;
                    Map<String, String> despesa = new HashMap<>(form);
                    despesa.remove("token");
                    despesa.putIfAbsent("data", LocalDate.now().toString());
                    despesa.put("estado", "pendente");
                    despesas.put(id, despesa);
                    codigo = 201;
                    json = "{\"id\": " + id + "}";
                    registar("criada #" + id + ": " + valor + " € " + descricao);
                }
            } else if (acao.equals("confirmar") || acao.equals("descartar")) {
                int id = parseId(form.get("id"));
                Map<String, String> despesa = despesas.get(id);
                if (despesa == null) {
                    codigo = 404;
                    json = erro("despesa " + id + " não existe");
                } else {
                    if (acao.equals("confirmar")) {
                        despesa.put("estado", "confirmada");
                    } else {
                        despesas.remove(id);
                    }
                    codigo = 200;
                    json = "{\"id\": " + id + "}";
                    // The amount and description that the app sent along, else the stored ones.
                    registar((acao.equals("confirmar") ? "confirmada" : "descartada") + " #" + id + ": "
                            + form.getOrDefault("valor", despesa.get("valor")) + " € "
                            + form.getOrDefault("descricao", despesa.get("descricao")));
                }
            } else {
                codigo = 400;
                json = erro("acao desconhecida: " + acao);
            }
            if (codigo >= 400) registar("recusado (" + codigo + "): " + json);
        }
        byte[] resposta = json.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, resposta.length);
        try (OutputStream os = troca.getResponseBody()) {
            os.write(resposta);
        }
    }

    private void registar(String linha) {
        registo.add(linha);
        System.out.println("[NAS API] " + linha);
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String erro(String mensagem) {
        return "{\"erro\": \"" + mensagem + "\"}";
    }
}

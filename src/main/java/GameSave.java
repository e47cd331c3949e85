import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the online ranking. send() posts the role name and the three figures of the score
 * page (exp, level, money) to the server that the MIDlet property Ranking-URL names, in a thread of
 * its own, and keeps the answer in reply. The outcome goes to GameState.onRankingResult on the
 * event thread, after the key that asked for it: 0 while connecting, 1 with an answer, 3 on a failure.
 */
public class GameSave implements Runnable {

    public static boolean requested;
    public byte[] reply;

    /** The score page's select key: drops the last answer and sends the figures again. */
    public void resend() {
        reply = null;
        send();
    }

    public void send() {
        new Thread(this).start();
    }

    public void run() {
        GameState game = X.startGameDisplay;
        report(0);
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(X.app.getAppProperty("Ranking-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            String body = game.roleName + "\n" + GameState.scoreFigures[0] + "," + GameState.scoreFigures[1] + ","
                    + GameState.scoreFigures[2];
            OutputStream out = connection.openOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) answer.write(b);
            in.close();
            reply = answer.toByteArray();
            report(1);
        } catch (Exception ex) {
            report(3);
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (Exception ex) {}
        }
    }

    private void report(final int outcome) {
        X.display.callSerially(new Runnable() {
            public void run() {
                X.startGameDisplay.onRankingResult(outcome, 0);
            }
        });
    }
}

/*
 * Hosts the example game. onCreate shows a GameView and starts Garlador with the app config and a
 * listener that prints link and share events. It then posts the first tick, and after that the
 * view redraws itself on a 16 ms loop.
 */
package co.garlador.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;

/**
 * The example game: a screen whose colour changes every frame, 60 frames a second.
 */
public class GameActivity extends Activity {
    /**
     * This is in the appId:apiKey:apiSecret form that AppConfig.parse accepts.
     */
    static final String APP_CONFIG = "example-game:example-key:example-secret";

    GameView gameView;
    Garlador garlador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        setContentView(gameView);
        garlador = Garlador.start(this, APP_CONFIG, new GarladorConfig().eventListener(new EventListener() {
            @Override
            public void linkClicked(LinkClickedEvent event) {
                System.out.println("Link clicked: " + event.getUrl());
            }

            @Override
            public void receivedShareOpened(ReceivedShareOpenedEvent event) {
                System.out.println("Opened a friend's share: " + event.getShare());
            }

            @Override
            public void sentShareOpened(SentShareOpenedEvent event) {
                System.out.println("A friend opened our share: " + event.getShare());
            }
        }));
        // The first tick is posted rather than called, so it runs on the main looper after
        // onCreate returns.
        gameView.post(gameView::tick);
    }

    static class GameView extends View {
        int frame;

        GameView(Context context) {
            super(context);
        }

        void tick() {
            frame++;
            invalidate();
            // Each tick schedules the next one, so the loop runs for as long as the view's posts
            // are processed.
            postDelayed(this::tick, 16);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The hue moves 6 degrees a frame and wraps at 360, so the colours repeat every 60
            // frames. For example, frame 10 draws hue 60.
            canvas.drawColor(Color.HSVToColor(new float[]{(frame * 6) % 360, 0.8f, 0.9f}));
        }
    }
}

package tasks;

import android.content.Context;

import com.zallador.talsec.security.SignatureVerifier;

import kotlin.jvm.functions.Function0;

/**
 * The signature verifier's lambdas: id 0 produces the build hash (for the certificate loader),
 * id 1 collects the detections for the timed runner.
 */
public final class DetectorTask implements Function0<Object> {
    public final SignatureVerifier verifier;
    public final Context context;
    public final int id;

    public DetectorTask(SignatureVerifier verifier, Context context, int id) {
        this.verifier = verifier;
        this.context = context;
        this.id = id;
    }

    @Override
    public Object invoke() {
        switch (this.id) {
            case 0:
                return SignatureVerifier.getBuildHash(this.verifier, this.context);
            default:
                return SignatureVerifier.collectDetections(this.verifier, this.context);
        }
    }
}

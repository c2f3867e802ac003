// Stand-in for the CameraX class UseCaseGroup on the camera device.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {
    final ViewPort viewPort;
    final List<UseCase> useCases;

    private UseCaseGroup(ViewPort viewPort, List<UseCase> useCases) { this.viewPort = viewPort; this.useCases = useCases; }

    public static final class Builder {
        private ViewPort viewPort;
        private final List<UseCase> useCases = new ArrayList<>();

        public Builder setViewPort(ViewPort viewPort) { this.viewPort = viewPort; return this; }

        public Builder addUseCase(UseCase useCase) { useCases.add(useCase); return this; }

        /**
         * This build accepts a group with no use cases, while CameraX's builder throws
         * IllegalArgumentException when none was added.
         */
        public UseCaseGroup build() { return new UseCaseGroup(viewPort, new ArrayList<>(useCases)); }
    }
}

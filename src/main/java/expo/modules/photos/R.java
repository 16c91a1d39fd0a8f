package expo.modules.photos;

public final class R {
  private R() {}
}

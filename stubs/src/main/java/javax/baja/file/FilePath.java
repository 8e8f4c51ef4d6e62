// Stand-in for the framework's javax.baja.file.FilePath (see README). A body that starts with "~"
// is under the user home: "~stations/Site" is <user home>/stations/Site.
package javax.baja.file;

public final class FilePath
{
  public FilePath(String body)
  {
    this.body = body;
  }

  /** The path as it was given. */
  public String getBody() { return body; }

  private final String body;
}

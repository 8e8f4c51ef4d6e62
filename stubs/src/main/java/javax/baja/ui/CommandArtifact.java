// Stand-in for the framework's javax.baja.ui.CommandArtifact (see README): what a command leaves
// to be undone.
package javax.baja.ui;

public interface CommandArtifact
{
}

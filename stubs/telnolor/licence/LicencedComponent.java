// Stand-in for the host server's marker of a component that needs a licence.
package telnolor.licence;

public interface LicencedComponent {
}

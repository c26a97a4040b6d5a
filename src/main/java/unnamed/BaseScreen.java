package unnamed;

import javax.microedition.lcdui.Graphics;

// Base class for all screens/components
public abstract class BaseScreen
{
    // Shared game canvas instance
    protected GameCanvas uiManager;

    // Current bounds (position/size)
    public Rect bounds;

    public BaseScreen()
    {
        // Every screen takes its starting bounds from the canvas viewport at construction time.
        uiManager = GameCanvas.getInstance();
        bounds = new Rect(uiManager.getViewport());
    }

    public void onEnter()
    {
    }

    // Keeps screen bounds in sync with canvas viewport.
    public void syncBounds()
    {
        Rect viewport;
        // Does nothing if either value is null or they already match, so layout runs only on a
        // real change.
        if ((viewport = uiManager.getViewport()) != null && bounds != null && !viewport.equals(bounds))
        {
            bounds.setBounds(viewport.x, viewport.y, viewport.width, viewport.height);
            // Goes through the overridable setBounds, so a subclass's layout() runs.
            setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    // Handle a user action; return true if consumed
    public boolean handleAction(KeyEvent action)
    {
        return false;
    }

    // Draw the screen content
    public void paint(Graphics g)
    {
    }

    // Apply new bounds (and relayout)
    public void setBounds(int x, int y, int width, int height)
    {
        bounds.setBounds(x, y, width, height);
        layout();
    }

    public void layout()
    {
    }

    public void onExit()
    {
    }

    // Repaints the whole canvas
    public void onError()
    {
        uiManager.repaintAll();
    }
}

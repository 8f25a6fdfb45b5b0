package app.lifecycle;

import dropdown.DropdownButton;

import listeners.QrShareDialog;

/**
 * Told when a dropdown's selection changes, by kind (written for the build: QrShareDialog sets it on
 * its style dropdown as app.lifecycle.IndexedClickListener(4, dialog), but the first commit holds no
 * file of it). Kind 4: the QR share card is drawn again in the style picked.
 */
public final class IndexedClickListener implements DropdownButton.OnSelectListener {
    private final int kind;
    private final Object target;

    public IndexedClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSelectionChanged() {
        switch (kind) {
            case 4: {
                QrShareDialog dialog = (QrShareDialog) target;
                dialog.qrImageView.setImageBitmap(dialog.createQrBitmap(dialog.qrImageView.getWidth()));
                break;
            }
            default:
                break;
        }
    }
}

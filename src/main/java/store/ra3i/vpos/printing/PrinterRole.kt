package store.ra3i.vpos.printing

object PrinterRole {
    const val INVOICE = "invoice"   // customer receipt / invoice
    const val KITCHEN = "kitchen"   // kitchen tickets
    const val DRAWER = "drawer"     // cash-drawer kick
    /**
     * delete() clears active ids only for roles listed here, so a new role must be added.
     */
    val ALL = listOf(INVOICE, KITCHEN, DRAWER)
}

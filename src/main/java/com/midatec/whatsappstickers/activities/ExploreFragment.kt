/*
 * A fragment that adds nothing to Fragment, so it supplies no view of its own.
 */
package com.midatec.whatsappstickers.activities

import androidx.fragment.app.Fragment

class ExploreFragment : Fragment()

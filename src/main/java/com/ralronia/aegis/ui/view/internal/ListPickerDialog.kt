/*
 * Shows a list of options in a bottom sheet; newInstance stores the view type, selected index and
 * list in the fragment arguments. onViewCreated reads them back and attaches OptionsAdapter, which
 * formats each row by view type (setting keys, chapters, playback speeds or tracks) and marks the
 * selected one. A tap sends the item, its position and the view type to the callback given to
 * setActionCallback, then dismisses the sheet. The callback is not kept in the arguments and is
 * cleared in onDestroyView, so it must be set again after the fragment is recreated.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.cache.PlayerUtils
import com.ralronia.aegis.core.ui.DialogOptionsBinding
import com.ralronia.aegis.core.ui.OptionItemBinding
import com.ralronia.aegis.core.listener.OptionSelectListener
import com.ralronia.aegis.media.Chapter

class ListPickerDialog : BottomSheetDialogFragment() {

    private var _binding: DialogOptionsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView clears the backing field.
     */
    private val binding get() = _binding!!
    private var viewType: Int? = null
    /**
     * Held as a string and parsed with toInt() only when rows of type 1, 3 or 6 bind.
     */
    private var selectedIndex: String? = null
    private var recyclerView: RecyclerView? = null
    private var items: ArrayList<*>? = null

    private var actionCallback: OptionSelectListener? = null

    override fun getTheme() = R.style.NoBackgroundDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        val behaviour = dialog.behavior
        // The sheet starts collapsed here; onStart later switches it to expanded.
        behaviour.state = BottomSheetBehavior.STATE_COLLAPSED
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (isLandscape) {
            // Only in landscape, and only once the dialog is shown, when the sheet view can be
            // looked up, is its width narrowed.
            dialog.setOnShowListener { dialog -> applySheetWidth(dialog) }
        }
        return dialog
    }

    private fun applySheetWidth(dialog: DialogInterface) {
        val bottomSheet =
            (dialog as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        bottomSheet?.let {
            val layoutParams = it.layoutParams
            // Sixty percent of the screen width; for example, a 2400 px wide screen gives a 1440
            // px sheet.
            val width = (resources.displayMetrics.widthPixels * 0.60).toInt()
            layoutParams.width = width
            // The params are assigned back so the view picks up the new width.
            it.layoutParams = layoutParams
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogOptionsBinding.inflate(inflater, container, false)
        // The sheet takes the activity's layout direction, so the list lines up the same way as
        // the screen behind it.
        val parentLayoutDirection = requireActivity().window.decorView.getLayoutDirection()
        binding.root.setBackgroundResource(R.drawable.vdo_rounded_dialog)
        binding.root.setLayoutDirection(parentLayoutDirection)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Detaching the adapter drops the inner adapter and its holders, which keep references to
        // this fragment.
        recyclerView?.adapter = null
        recyclerView = null
        // With the callback cleared, a tap arriving after this point reports nothing.
        actionCallback = null
    }

    override fun onStart() {
        super.onStart()
        // The fragment's view sits inside the sheet container, and the behavior is attached to
        // that container.
        val parent = requireView().parent as View
        val behavior = BottomSheetBehavior.from(parent)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet opens fully expanded, and when hiding it skips the collapsed state.
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewType = arguments?.getInt(VIEW_TYPE)
        selectedIndex = arguments?.getString(ARGS)
        // Requires the arguments built by newInstance; the list is read back from them, including
        // after recreation.
        items = arguments?.getSerializable(LIST) as ArrayList<*>
        recyclerView = view.findViewById(R.id.list)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(context)
            // The adapter gets the same list, but it reads viewType and selectedIndex from the
            // fragment when rows bind.
            it.adapter = OptionsAdapter(items)
        }
    }

    private inner class OptionViewHolder(binding: OptionItemBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        val title = binding.textTitle
        val icon = binding.icon

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // bindingAdapterPosition is the row's current position. The raw item (String, Chapter,
            // Number or TrackHolder) is passed as is, and the sheet closes after the callback
            // returns.
            actionCallback?.onOptionSelected(items?.get(bindingAdapterPosition), bindingAdapterPosition, viewType)
            dismiss()
        }
    }

    private inner class OptionsAdapter(private val items: ArrayList<*>?) : RecyclerView.Adapter<OptionViewHolder>() {

        /**
         * This viewType is RecyclerView's row type, not the fragment field, and every row uses the
         * same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val binding = OptionItemBinding.inflate(inflater, parent, false)
            return OptionViewHolder(binding)
        }

        /**
         * A null list shows no rows.
         */
        override fun getItemCount() = items?.size ?: 0

        // selectedIndex, when set, holds the index of the currently selected entry
        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            when (viewType) {
                // setting entries given by key
                4 -> {
                    // filterIsInstance drops non-String entries, so position matches only when
                    // every entry is a String. The filter runs again on each bind.
                    val convertedItems = (items as ArrayList<*>).filterIsInstance<String>()
                    holder.title.text =
                        PlayerUtils.getSettingTitle(requireContext(), convertedItems[position])
                    holder.icon.setImageResource(
                        PlayerUtils.getSettingIconRes(
                            convertedItems[position]
                        )
                    )
                }

                5 -> {
                    // Type 5 formats its rows exactly like type 4.
                    val convertedItems = (items as ArrayList<*>).filterIsInstance<String>()
                    holder.title.text =
                        PlayerUtils.getSettingTitle(requireContext(), convertedItems[position])
                    holder.icon.setImageResource(
                        PlayerUtils.getSettingIconRes(
                            convertedItems[position]
                        )
                    )
                }

                // chapters
                2 -> {
                    val convertedItems = (items as ArrayList<*>).filterIsInstance<Chapter>()
                    // Builds the title, a bullet, then the formatted start time, with a trailing
                    // space.
                    holder.title.text = String.format(
                        "%s \u2022 %s ",
                        convertedItems[position].title,
                        PlayerUtils.formatMinutesSeconds(convertedItems[position].startTime)
                    )
                    holder.icon.setImageResource(R.drawable.vdo_ic_player_chapter)
                }

                // playback speeds
                1 -> {
                    val text: String = (items as ArrayList<*>).let {
                        val number = (it[position] as Number).toFloat()
                        // Shows one decimal only when the tenths digit is nonzero. For example,
                        // 1.5 gives 15 % 10 = 5 and prints the raw value as "1.5x", while 2.0
                        // gives 20 % 10 = 0 and prints "2x". A value of 1.25 gives 12 % 10 = 2, so
                        // it prints "1.25x".
                        if ((number * 10).toInt() % 10 != 0) {
                            String.format("%sx", it[position])
                        } else {
                            String.format("%sx", number.toInt())
                        }
                    }
                    holder.title.text = text
                    // Speeds are compared by float value, so any entry equal to the selected speed
                    // gets the mark. With no selectedIndex, the icon's visibility is left as it was.
                    selectedIndex?.let {
                        val selectedPosition = it.toInt()
                        if ((items[position] as Number).toFloat() == (items[selectedPosition] as Number).toFloat()) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }

                // tracks
                3, 6 -> {
                    val convertedItems = (items as ArrayList<*>).filterIsInstance<VdoPlayerBaseControlView.TrackHolder>()
                    // The row title is the TrackHolder's toString().
                    holder.title.text = convertedItems[position].toString()
                    selectedIndex?.let {
                        // Uses TrackHolder equality, not identity. The filtered list must match
                        // the full list for the index in selectedIndex to line up.
                        if ((convertedItems[position]) == (convertedItems[it.toInt()])) {
                            holder.icon.visibility = View.VISIBLE
                        } else {
                            holder.icon.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and onViewCreated.
         */
        private const val VIEW_TYPE = "view_type"
        private const val ARGS = "args"
        private const val LIST = "list"

        /**
         * For types 1, 3 and 6, selectedIndex is parsed with toInt() as an index into list. The list is
         * stored as Serializable in the arguments, so it comes back when the fragment is
         * recreated.
         */
        fun newInstance(viewType: Int, selectedIndex: String?, list: ArrayList<*>): ListPickerDialog {
            val fragment = ListPickerDialog()
            val argument = Bundle()
            argument.putInt(VIEW_TYPE, viewType)
            argument.putString(ARGS, selectedIndex)
            argument.putSerializable(LIST, list)
            fragment.arguments = argument
            return fragment
        }
    }

    /**
     * Must be called after each creation for taps to be reported. Before that, the callback is
     * null and a tap only dismisses the sheet.
     */
    fun setActionCallback(actionCallBack: OptionSelectListener) {
        this.actionCallback = actionCallBack
    }
}
